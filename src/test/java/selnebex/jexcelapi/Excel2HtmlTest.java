/*
 * Unit tests for Excel2Html and ExcelParser, fed with workbooks that jxl writes in memory.
 * workbook and file build the inputs, and ExcelBuilderTest reuses both. html converts from a
 * stream, and style follows a cell from its td class to the CSS rule in the same page. The tests
 * cover column naming, Print_Area clipping and cell alignment. They also check that a converter
 * used first on a stream and then on a file path converts the file.
 */
package selnebex.jexcelapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Test;

public class Excel2HtmlTest {

    /** A one-sheet workbook holding the cells, with a Print_Area of A1 to lastCol,lastRow if lastCol >= 0. */
    static byte[] workbook(int lastCol, int lastRow, WritableCell... cells) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        WritableWorkbook wb = Workbook.createWorkbook(bos);
        WritableSheet sheet = wb.createSheet("S", 0);
        for (WritableCell cell : cells) {
            sheet.addCell(cell);
        }
        if (lastCol >= 0) {
            wb.addNameArea("Print_Area", sheet, 0, 0, lastCol, lastRow);
        }
        wb.write();
        wb.close();
        return bos.toByteArray();
    }

    static File file(byte[] bytes) throws Exception {
        File f = File.createTempFile("excel2html", ".xls");
        f.deleteOnExit();
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(bytes);
        }
        return f;
    }

    private static String html(byte[] bytes) {
        return new Excel2Html().getHtml(new ByteArrayInputStream(bytes));
    }

    /** The style of the td with that id. */
    private static String style(String html, String id) {
        // The td id is the cell name, such as B2. Its class sN names the rule .sN, whose body is
        // returned.
        Matcher td = Pattern.compile("<td id=" + id + "\\b[^>]* class=s(\\d+)").matcher(html);
        assertTrue(html, td.find());
        Matcher css = Pattern.compile("\\.s" + td.group(1) + " \\{([^}]*)\\}").matcher(html);
        assertTrue(html, css.find());
        return css.group(1);
    }

    @Test
    public void columnNames() {
        // Numbering is one-based, with 0 also giving A: 26 is Z, 27 AA, 52 AZ, 53 BA, 702 ZZ and
        // 703 AAA.
        String[] expected = { "A", "A", "Z", "AA", "AZ", "BA", "BZ", "ZZ", "AAA" };
        int[] numbers = { 0, 1, 26, 27, 52, 53, 78, 702, 703 };
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(String.valueOf(numbers[i]), expected[i], Excel2Html.getColumn(numbers[i]));
        }
    }

    @Test
    public void withoutPrintRecordNoCellIsBlanked() throws Exception {
        // With no name areas at all, the A1 text is shown as is.
        assertTrue(html(workbook(-1, -1, new Label(0, 0, "first"))).contains(">first</td>"));
    }

    @Test
    public void printAreaShowsItsLastRowAndColumn() throws Exception {
        // Print_Area A1:B2 keeps b2 but leaves out c3, which lies in row and column 3.
        String html = html(workbook(1, 1, new Label(0, 0, "a1"), new Label(1, 1, "b2"), new Label(2, 2, "c3")));
        assertTrue(html, html.contains("<td id=B2") && html.contains(">b2</td>"));
        assertTrue(html, !html.contains(">c3</td>"));
    }

    @Test
    public void cellStyles() throws Exception {
        WritableCellFormat centre = new WritableCellFormat();
        centre.setAlignment(Alignment.CENTRE);
        String html = html(workbook(-1, -1, new jxl.write.Number(0, 0, 1, centre), new jxl.write.Number(1, 0, 2)));
        // A centred number gets text-align:center ahead of the font family, while a number without
        // a format is right-aligned.
        assertTrue(style(html, "A1"), style(html, "A1").contains("text-align:center;font-family:"));
        assertTrue(style(html, "B1"), style(html, "B1").contains("text-align:right;"));
    }

    @Test
    public void fileNameAfterStreamConvertsTheFile() throws Exception {
        Excel2Html e2h = new Excel2Html();
        // The stream conversion comes first, so the later file conversion must not reuse its
        // input.
        e2h.getHtml(new ByteArrayInputStream(workbook(-1, -1, new Label(0, 0, "stream"))));
        String html = e2h.getHtml(file(workbook(-1, -1, new Label(0, 0, "file"))).getPath());
        assertTrue(html, html.contains(">file</td>"));
    }

    @Test
    public void parserFileNameAfterStreamParsesTheFile() throws Exception {
        ExcelParser parser = new ExcelParser();
        File first = file(workbook(-1, -1, new Label(0, 0, "first")));
        File last = file(workbook(-1, -1, new Label(0, 0, "last")));
        // Parse writes its page next to the source as path plus .htm, so these outputs are removed
        // on exit too.
        new File(first.getPath() + ".htm").deleteOnExit();
        new File(last.getPath() + ".htm").deleteOnExit();
        parser.Parse(first.getPath());
        // Parsing a stream answers false, and afterwards the htm of the first file must still hold
        // its own text.
        assertFalse(parser.Parse(new ByteArrayInputStream(workbook(-1, -1, new Label(0, 0, "stream")))));
        assertTrue(new String(Files.readAllBytes(new File(first.getPath() + ".htm").toPath())).contains(">first</td>"));
        assertTrue(parser.Parse(last.getPath()));
        assertTrue(new String(Files.readAllBytes(new File(last.getPath() + ".htm").toPath())).contains(">last</td>"));
    }
}
