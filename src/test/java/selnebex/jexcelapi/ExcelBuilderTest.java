/*
 * Unit tests for ExcelBuilder on small templates written with jxl into temp files. One test fills
 * a parameter cell from a request-style map and writes the workbook to a stream. The other checks
 * the JavaScript the builder makes for a Print_Record cell.
 */
package selnebex.jexcelapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFeatures;
import jxl.write.WritableWorkbook;

import org.junit.Test;

public class ExcelBuilderTest {

    @Test
    public void streamGetsTheFilledWorkbook() throws Exception {
        Label a1 = new Label(0, 0, "r");
        WritableCellFeatures features = new WritableCellFeatures();
        // The cell named Rpt_Parameter_1 gets its comment as its new content, with ${r} replaced
        // by the parameter.
        features.setComment("地区${r}");
        a1.setCellFeatures(features);
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        WritableWorkbook wb = Workbook.createWorkbook(template);
        wb.addNameArea("Rpt_Parameter_1", wb.createSheet("S", 0), 0, 0, 0, 0);
        wb.getSheet(0).addCell(a1);
        wb.write();
        wb.close();

        ExcelBuilder builder = new ExcelBuilder(Excel2HtmlTest.file(template.toByteArray()).getPath());
        Map parameters = new HashMap();
        // Values are String arrays, as in a servlet request's parameter map.
        parameters.put("r", new String[] { "BJ" });
        builder.setParameters(parameters);
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        assertTrue(builder.getExcelFile(xls));
        assertEquals("地区BJ", Workbook.getWorkbook(new ByteArrayInputStream(xls.toByteArray())).getSheet(0).getCell(0, 0).getContents());
    }

    @Test
    public void javaScriptQuotesTheValues() throws Exception {
        File template = Excel2HtmlTest.file(Excel2HtmlTest.workbook(-1, -1, new Label(0, 0, "12\" pipe")));
        new File(template.getPath() + ".js").deleteOnExit();
        WritableWorkbook wb = Workbook.createWorkbook(new ByteArrayOutputStream(), Workbook.getWorkbook(template));
        // The copy is made writable so that a Print_Record name can be added before building.
        wb.addNameArea("Print_Record", wb.getSheet(0), 0, 0, 0, 0);
        ExcelBuilder builder = new ExcelBuilder(template.getPath());
        builder.buildJavaScript(wb);
        // The double quote in the text is escaped with a backslash, and the line ends in \n\r, in
        // that order.
        assertEquals("A1.innerText=\"12\\\" pipe\";\n\r", builder.javaScript);
    }
}
