/*
 * Integration tests for ReportServlet, which picks its answer from the target parameter: save,
 * xml, xls, or none for the HTML page. The orders template is saved once before all tests. The
 * page test runs the page in an HtmlUnit browser, whose script requests the xml values and fills
 * the cells. Expected numbers come from the deployed orders: for BJ two rows totalling 736.8, for
 * GZ three totalling 60351.4.
 */
package selnebex.jexcelapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import jxl.Sheet;
import jxl.Workbook;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import selnebex.Http;
import selnebex.Templates;

public class ReportServletIT {

    @BeforeClass
    public static void saveTemplate() throws Exception {
        assertEquals("ok", Http.text(Http.post("/ReportServlet?t=orders.xls&target=save", Templates.ordersOfRegion())));
    }

    @Test
    public void pageIsTheSavedTemplatesHtml() throws Exception {
        String page = Http.text(Http.get("/ReportServlet?t=orders.xls"));
        assertTrue(page, page.contains("<table id='maintab'"));
        assertTrue(page, page.contains("<script>requestData();</script>"));
    }

    @Test
    public void pageScriptShowsTheRecordValuesInTheBrowser() throws Exception {
        try (WebClient browser = new WebClient()) {
            HtmlPage page = browser.getPage(Http.BASE + "/ReportServlet?t=orders.xls&r=BJ");
            // requestData() fills the cells after the page loads, so the test waits up to ten
            // seconds for background scripts.
            browser.waitForBackgroundJavaScript(10000);
            assertEquals("736.8", page.getElementById("B2").asNormalizedText());
            HtmlSelect unit = (HtmlSelect) page.getElementById("unitSelect");
            // Choosing option 1 rescales B2 by 0.0001, from 736.8 to 0.07368. It leaves the count
            // in C2 and changes the unit in A1.
            unit.setSelectedAttribute(unit.getOption(1), true);
            assertEquals("0.07368", page.getElementById("B2").asNormalizedText());
            assertEquals("2", page.getElementById("C2").asNormalizedText());
            assertEquals("单位：万元", page.getElementById("A1").asNormalizedText());
        }
    }

    @Test
    public void xmlHasThePrintRecordValuesForTheParameters() throws Exception {
        String bj = Http.text(Http.get("/ReportServlet?t=orders.xls&target=xml&r=BJ"));
        // Non-ASCII characters of values come as numeric character references.
        assertTrue(bj, bj.contains("<data name=\"A3\" value=\"&#22320;&#21306;BJ\"/>"));
        assertTrue(bj, bj.contains("<data name=\"B2\" value=\"736.8\"/>"));
        String gz = Http.text(Http.get("/ReportServlet?t=orders.xls&target=xml&r=GZ"));
        // D2 repeats B2 in the #,##0 format, so 60351.4 shows as 60,351. The data elements come in
        // cell order: B2, C2, D2.
        assertTrue(gz, gz.contains("<data name=\"B2\" value=\"60351.4\"/><data name=\"C2\" value=\"3\"/><data name=\"D2\" value=\"60,351\"/>"));
    }

    @Test(timeout = 60000)
    public void reportsGiveTheirConnectionsBack() throws Exception {
        // Sixteen reports in a row must finish within the 60-second timeout. A report that kept
        // its connection would show up here as a hang.
        for (int i = 0; i < 16; i++) {
            assertTrue(Http.text(Http.get("/ReportServlet?t=orders.xls&target=xml&r=BJ")).contains("<data name=\"B2\" value=\"736.8\"/>"));
        }
    }

    @Test
    public void xmlOfAParameterWithQuoteOrAccentsIsWellFormed() throws Exception {
        String xian = Http.text(Http.get("/ReportServlet?t=orders.xls&target=xml&r=Xi%27an"));
        // The apostrophe is escaped as &apos;, and with no rows for Xi'an, B2 sums to 0.
        assertTrue(xian, xian.contains("<data name=\"A3\" value=\"&#22320;&#21306;Xi&apos;an\"/><data name=\"B2\" value=\"0\"/>"));
        // The accented name is sent GBK-escaped. The answer must parse as XML and give the value
        // back unchanged.
        byte[] hebei = Http.get("/ReportServlet?t=orders.xls&target=xml&r=H%A8%A6bei");
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(hebei));
        assertEquals("地区Hébei", ((Element) xml.getElementsByTagName("data").item(0)).getAttribute("value"));
    }

    @Test
    public void missingPageAnswersItsErrorAsText() throws Exception {
        File template = new File(Http.WEBAPP, "WEB-INF/template/r&d.xls");
        // The template is written straight into the folder without going through save. The error
        // must name its .htm page with & escaped.
        Files.write(template.toPath(), Templates.ordersOfRegion());
        String answer = Http.text(Http.get("/ReportServlet?t=r%26d.xls"));
        assertTrue(answer, answer.contains("r&amp;d.xls.htm"));
    }

    @Test
    public void xlsIsTheFilledWorkbook() throws Exception {
        Workbook wb = Workbook.getWorkbook(new ByteArrayInputStream(Http.get("/ReportServlet?t=orders.xls&target=xls&r=BJ")));
        Sheet data = wb.getSheet("Data");
        assertEquals("TOTALPRICE", data.getCell(1, 0).getContents());
        // In the filled Data sheet, row 3 holds BJ's order 3 with 236.8.
        assertEquals("3", data.getCell(0, 2).getContents());
        assertEquals("236.8", data.getCell(1, 2).getContents());
        assertEquals("地区BJ", wb.getSheet(0).getCell(0, 2).getContents());
    }

    @Test
    public void requestWithoutTemplateAnswersTheError() throws Exception {
        assertEquals("没有指定模板文件!", Http.text(Http.get("/ReportServlet")));
    }
}
