package selnebex.jexcelapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import jxl.Sheet;
import jxl.Workbook;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.junit.BeforeClass;
import org.junit.Test;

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
            browser.waitForBackgroundJavaScript(10000);
            assertEquals("736.8", page.getElementById("B2").asNormalizedText());
            HtmlSelect unit = (HtmlSelect) page.getElementById("unitSelect");
            unit.setSelectedAttribute(unit.getOption(1), true);
            assertEquals("0.07368", page.getElementById("B2").asNormalizedText());
            assertEquals("2", page.getElementById("C2").asNormalizedText());
            assertEquals("单位：万元", page.getElementById("A1").asNormalizedText());
        }
    }

    @Test
    public void xmlHasThePrintRecordValuesForTheParameters() throws Exception {
        String bj = Http.text(Http.get("/ReportServlet?t=orders.xls&target=xml&r=BJ"));
        assertTrue(bj, bj.contains("<data name=\"A3\" value=\"&#22320;&#21306;BJ\"/>"));
        assertTrue(bj, bj.contains("<data name=\"B2\" value=\"736.8\"/>"));
        String gz = Http.text(Http.get("/ReportServlet?t=orders.xls&target=xml&r=GZ"));
        assertTrue(gz, gz.contains("<data name=\"B2\" value=\"60351.4\"/>"));
    }

    @Test
    public void xlsIsTheFilledWorkbook() throws Exception {
        Workbook wb = Workbook.getWorkbook(new ByteArrayInputStream(Http.get("/ReportServlet?t=orders.xls&target=xls&r=BJ")));
        Sheet data = wb.getSheet("Data");
        assertEquals("TOTALPRICE", data.getCell(1, 0).getContents());
        assertEquals("3", data.getCell(0, 2).getContents());
        assertEquals("236.8", data.getCell(1, 2).getContents());
        assertEquals("地区BJ", wb.getSheet(0).getCell(0, 2).getContents());
    }

    @Test
    public void requestWithoutTemplateAnswersTheError() throws Exception {
        assertEquals("没有指定模板文件!", Http.text(Http.get("/ReportServlet")));
    }
}
