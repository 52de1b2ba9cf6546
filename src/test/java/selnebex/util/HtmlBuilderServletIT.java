/*
 * Integration tests for HtmlBuilderServlet. It reads a page under the webapp, replaces each var
 * tag with the rows of its sql and writes the result beside it with the .html suffix, answering
 * OK. on success.
 */
package selnebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import selnebex.Http;

public class HtmlBuilderServletIT {

    @Test
    public void varTagsAreReplacedByTheRows() throws Exception {
        File page = new File(Http.WEBAPP, "it/page.htm");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), ("a=[<var sql=\"select ID,NAME from SS_CATEGORY order by ID\">];\n"
                + "b=[<var sql=\"select REGION from SS_ORDERS where ID=1\">];\n").getBytes());

        assertEquals("OK.", Http.text(Http.get("/HtmlBuilderServlet?_t=it/page.htm")));
        // Each row becomes a quoted string of its values, each value followed by '|', with rows
        // joined by commas. Every line ends in CRLF.
        assertEquals("a=['0|Java|','1|Ruby|','2|Software Design|'];\r\nb=['BJ|'];\r\n",
                new String(Files.readAllBytes(new File(Http.WEBAPP, "it/page.html").toPath())));
    }

    @Test
    public void nullValuesAreEmptyAndAFailingQueryAnswersItsError() throws Exception {
        File page = new File(Http.WEBAPP, "it/nulls.htm");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "c=[<var sql=\"select ID,SHIPDATE from SS_ORDERS where ID<2 order by ID\">];".getBytes());
        assertEquals("OK.", Http.text(Http.get("/HtmlBuilderServlet?_t=it/nulls.htm")));
        // The null SHIPDATE of order 0 gives an empty value between the bars. The source has no
        // final newline, yet the output line still ends in CRLF.
        assertEquals("c=['0||','1|2006-02-01|'];\r\n",
                new String(Files.readAllBytes(new File(Http.WEBAPP, "it/nulls.html").toPath())));

        Files.write(page.toPath(), "c=[<var sql=\"select NOPE from SS_ORDERS\">];".getBytes());
        // The same page with a failing query must answer something other than OK.
        assertNotEquals("OK.", Http.text(Http.get("/HtmlBuilderServlet?_t=it/nulls.htm")));
    }

    @Test
    public void missingPageAnswersItsError() throws Exception {
        assertEquals("模板文件不存在.", Http.text(Http.get("/HtmlBuilderServlet?_t=it/none.htm")));
    }
}
