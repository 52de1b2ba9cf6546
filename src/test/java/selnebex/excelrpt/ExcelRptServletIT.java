/*
 * Integration tests for ExcelRptServlet, which picks its work from the _a parameter: save, list,
 * download, calc or xls. The template from Templates.ordersOfRegion is saved once, as orders.xls,
 * before all tests. The later tests read it back by name, with or without the .xls suffix.
 */
package selnebex.excelrpt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import selnebex.Http;
import selnebex.Templates;

public class ExcelRptServletIT {

    private static byte[] template;

    @BeforeClass
    public static void saveTemplate() throws Exception {
        template = Templates.ordersOfRegion();
        assertEquals("ok", Http.text(Http.post("/ExcelRptServlet?_a=save&_t=orders.xls", template)));
    }

    @Test
    public void listNamesTheSavedTemplate() throws Exception {
        // The list gives each template name without its suffix, each followed by CRLF.
        assertTrue(Http.text(Http.get("/ExcelRptServlet?_a=list")).contains("orders\r\n"));
    }

    @Test
    public void templateIsSavedAsXls() throws Exception {
        assertEquals("ok", Http.text(Http.post("/ExcelRptServlet?_a=save&_t=orders2", template)));
        assertTrue(Http.text(Http.get("/ExcelRptServlet?_a=list")).contains("orders2\r\n"));
    }

    @Test
    public void downloadReturnsTheTemplate() throws Exception {
        assertArrayEquals(template, Http.get("/ExcelRptServlet?_a=download&_t=orders.xls"));
    }

    @Test
    public void reportIsBuiltForTheParameters() throws Exception {
        // For region GZ the Report sheet's B2 sums to 60351.4, and A3 shows its comment with ${r}
        // replaced.
        String page = Http.text(Http.get("/ExcelRptServlet?_t=orders&r=GZ&_a=calc"));
        assertTrue(page, page.contains("<td x:num=\"60351.4\">60351.4</td>"));
        assertTrue(page, page.contains("<td>地区GZ</td>"));
    }

    @Test
    public void xlsTakesAnotherUnit() throws Exception {
        Http.get("/ExcelRptServlet?_t=orders&r=BJ");
        String xls = Http.text(Http.get("/ExcelRptServlet?_a=xls&_t=orders&r=BJ&_unitName=%CD%F2%D4%AA&_unitScale=0.0001"));
        assertTrue(xls, xls.contains("<td>单位：万元</td>"));
        // BJ's total of 736.8 times the scale 0.0001 gives 0.07368.
        assertTrue(xls, xls.contains("x:num=\"0.07368\""));
    }

    @Test
    public void missingTemplateAnswersItsError() throws Exception {
        String answer = Http.text(Http.get("/ExcelRptServlet?_t=none&r=BJ"));
        assertTrue(answer, answer.startsWith("未发现文件[") && answer.endsWith("ExcelRpt/tmp/none.xls]"));
        // The name r&d, sent as r%26d, must come back escaped as &amp; inside the error text.
        answer = Http.text(Http.get("/ExcelRptServlet?_t=r%26d&r=BJ"));
        assertTrue(answer, answer.endsWith("ExcelRpt/tmp/r&amp;d.xls]"));
    }
}
