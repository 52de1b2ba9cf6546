package excelstub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jxl.Cell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import selnebex.jexcelapi.ExcelBuilder;

/**
 * Stand-in for the Excel-driving native libraries ExcelRpt and ExcelRptJni: stubs/excelrpt_stub.c
 * hands each native call to the static method of the same name here, which does Excel's part with
 * POI 3.1 and jxl.
 */
public class ExcelStandIn {

	private static String rptPath = "";

	/** Recalculates every formula of the workbook and saves it in place. */
	public static String calc(String fileName) {
		try {
			POIFSFileSystem fs;
			InputStream is = new FileInputStream(fileName);
			try {
				fs = new POIFSFileSystem(is);
			} finally {
				is.close();
			}
			InputStream dis = fs.createDocumentInputStream("Workbook");
			byte[] data = new byte[dis.available()];
			dis.read(data);
			dis.close();
			// jxl stores the formulas it copies under record id 0x406, which POI does not read;
			// the layout is that of 0x0006
			for (int pos = 0; pos + 4 <= data.length; pos += 4 + ((data[pos + 2] & 0xff) | (data[pos + 3] & 0xff) << 8)) {
				if (data[pos] == 0x06 && data[pos + 1] == 0x04) {
					data[pos + 1] = 0;
				}
			}
			POIFSFileSystem fixed = new POIFSFileSystem();
			fixed.createDocument(new ByteArrayInputStream(data), "Workbook");
			HSSFWorkbook wb = new HSSFWorkbook(fixed);

			for (int i = 0; i < wb.getNumberOfSheets(); i++) {
				HSSFSheet sheet = wb.getSheetAt(i);
				HSSFFormulaEvaluator evaluator = new HSSFFormulaEvaluator(sheet, wb);
				for (Iterator rows = sheet.rowIterator(); rows.hasNext();) {
					HSSFRow row = (HSSFRow) rows.next();
					evaluator.setCurrentRow(row);
					for (Iterator cells = row.cellIterator(); cells.hasNext();) {
						HSSFCell cell = (HSSFCell) cells.next();
						if (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
							evaluator.evaluateFormulaCell(cell);
						}
					}
				}
			}
			FileOutputStream fos = new FileOutputStream(fileName);
			wb.write(fos);
			fos.close();
			return "ok";
		} catch (Exception e) {
			return e.toString();
		}
	}

	public static String init(String excelRptFilePath, String excelLogFilePath) {
		rptPath = excelRptFilePath;
		new File(excelRptFilePath).mkdirs();
		new File(excelLogFilePath).mkdirs();
		return "ok";
	}

	/**
	 * The report of the template for params ("a=1&b=2"): the template filled by ExcelBuilder,
	 * recalculated, and its first sheet as the web page Excel saves, in the file that
	 * ExcelRptServlet reads.
	 */
	public static String build(String excelTmpFileName, String params) {
		try {
			String url = params.replaceAll("/|\\\\|:|\\*|\\?|\"|<|>|\\||\\[|]", "");
			if (!"".equals(url)) url = "&" + url;
			String rptFileName = rptPath + "/" + new File(excelTmpFileName).getName().replaceAll(".xls", url + ".htm");

			// ExcelBuilder reads request parameters, which come as ISO-8859-1
			Map parameters = new HashMap();
			for (String pair : params.split("&")) {
				String[] nv = pair.split("=", 2);
				if (nv.length == 2) {
					parameters.put(nv[0], new String[] { new String(nv[1].getBytes("GBK"), "ISO-8859-1") });
				}
			}
			ExcelBuilder excelBuilder = new ExcelBuilder(excelTmpFileName);
			excelBuilder.setParameters(parameters);
			if (!excelBuilder.getExcelFile(rptFileName + ".xls")) {
				return excelBuilder.dataXML;
			}

			Workbook workbook = Workbook.getWorkbook(new File(rptFileName + ".xls"));
			Sheet sheet = workbook.getSheet(0);
			Writer w = new OutputStreamWriter(new FileOutputStream(rptFileName), "GBK");
			w.write("<html xmlns:o=\"urn:schemas-microsoft-com:office:office\" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">\r\n");
			w.write("<head>\r\n<meta http-equiv=Content-Type content=\"text/html; charset=gb2312\">\r\n</head>\r\n<body>\r\n");
			w.write("<table x:str border=0 cellpadding=0 cellspacing=0>\r\n");
			for (int r = 0; r < sheet.getRows(); r++) {
				w.write("<tr>\r\n");
				for (int c = 0; c < sheet.getColumns(); c++) {
					Cell cell = sheet.getCell(c, r);
					String text = cell.getContents().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
					if (cell instanceof NumberCell) {
						String num = BigDecimal.valueOf(((NumberCell) cell).getValue()).stripTrailingZeros().toPlainString();
						w.write(" <td x:num=\"" + num + "\">" + text + "</td>\r\n");
					} else {
						w.write(" <td>" + text + "</td>\r\n");
					}
				}
				w.write("</tr>\r\n");
			}
			w.write("</table>\r\n</body>\r\n</html>\r\n");
			w.close();
			workbook.close();
			return "ok";
		} catch (Exception e) {
			return e.toString();
		}
	}
}
