/*
 * Converts one sheet of an Excel workbook, read with JExcelApi, into an HTML page built around a
 * single table. The public entry points take a file name, a stream or an open workbook, and all
 * end in getHtml(Workbook, int). That method walks the print-area rows and columns, or the whole
 * sheet, and writes one td per cell; cells hidden under a merge are skipped, and the merge's
 * top-left cell gets colspan or rowspan. Each cell's format becomes a CSS declaration string,
 * which is mapped to a class name through a static map shared by every conversion. The style block
 * is built from that map and placed in the page head only after the table is finished.
 */
package selnebex.jexcelapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import jxl.Cell;
import jxl.CellType;
import jxl.FormulaCell;
import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.CellFormat;
import jxl.format.Colour;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class Excel2Html {

	private String excelFileFullName = "";

	/**
	 * Maps each full CSS declaration string to its class number. It is static, so classes pile up
	 * across all instances and calls, and nothing shown here ever clears it.
	 */
	private static Hashtable<String, String> cssList = new Hashtable<>();
	/**
	 * Next class number to hand out; it grows by one for each new distinct style.
	 */
	private static int cssCounter = 1;

	/**
	 * When this is non-null it wins over excelFileFullName; getHtml(String) resets it to null.
	 */
	private InputStream excelInputStream = null;

	public static Logger logger = Logger.getLogger(Excel2Html.class.getName());

	/**
	 * The stream is cleared so the file name is used, even after an earlier stream call.
	 */
	public String getHtml(String FileFullName) {
		this.excelFileFullName = FileFullName;
		this.excelInputStream = null;
		return getHtml();
	}

	/**
	 * 一个传入流的版本
	 * 
	 * @param is
	 *            EXCEL文件流
	 * @return
	 */
	public String getHtml(InputStream is) {
		// The file name is left as it was; the stream still takes precedence in getHtml().
		this.excelInputStream = is;
		return getHtml();
	}

	private String getHtml() {
		String rst = "";
		try {
			Workbook workbook = null;

			// The stream or the file name of the last call is converted. Only sheet 0 is converted,
			// and a failure returns "".
			if (excelInputStream != null) {
				workbook = Workbook.getWorkbook(excelInputStream);
			} else {
				workbook = Workbook.getWorkbook(new File(excelFileFullName));
			}

			return getHtml(workbook, 0);
		} catch (Exception e) {
			e.printStackTrace();
			return rst;
		}
	}

	/**
	 * Builds the table into rst first, then inserts the head and trailing script around it. The
	 * workbook is closed on both the success and failure paths, so the caller cannot reuse it
	 * afterwards.
	 */
	public String getHtml(Workbook workbook, int sheetIndex) {
		StringBuffer rst = new StringBuffer();
		int startRow = 0;
		int startCol = 0;
		int endRow = 0;
		int endCol = 0;

		try {
			// Only the first range of the named print area is used. The end values are made
			// exclusive, so an area of A1:D10 gives rows 0 to 9 (endRow 10) and columns 0 to 3
			// (endCol 4).
			Range[] printRanges = workbook.findByName(ReportTag.REPORT_PrintArea);
			if (printRanges != null && printRanges.length > 0){
				startRow = printRanges[0].getTopLeft().getRow();
				startCol = printRanges[0].getTopLeft().getColumn(); 
				endRow = printRanges[0].getBottomRight().getRow() + 1;
				endCol = printRanges[0].getBottomRight().getColumn() + 1;
		
				logger.debug("find print area : R" + startRow + "C" + startCol + "-R" + endRow + "C" + endCol);
			}else{
				Sheet sheet = workbook.getSheet(sheetIndex);
				endRow = sheet.getRows();
				endCol = sheet.getColumns();
				logger.debug("no find print area, default : R" + startRow + "C" + startCol + "-R" + endRow + "C" + endCol);
			}
			
			Sheet sheet = workbook.getSheet(sheetIndex);
			Range[] mc = sheet.getMergedCells();
			
			/*
			 * 把所有merge链表装入一个数组, mc[i][0] 开始列 mc[i][1] 开始行 mc[i][2] 结束列 mc[i][3]
			 * 结束行
			 */
			int[][] MergedCellList = new int[mc.length][4];
			
			// Copies each merged range into the column/row layout that isInRange expects.
			for (int i = 0; i < mc.length; i++) {
				MergedCellList[i][0] = mc[i].getTopLeft().getColumn();
				MergedCellList[i][1] = mc[i].getTopLeft().getRow();
				MergedCellList[i][2] = mc[i].getBottomRight().getColumn();
				MergedCellList[i][3] = mc[i].getBottomRight().getRow();
			}
			// When the workbook has no range with this name, the -1 defaults stay in place.
			Range[] recordRange = workbook.findByName(ReportTag.RptTag_Record);
			/*
			 * 记录列表
			 */
			int[][] recordCellList = new int[1][4];
			recordCellList[0][0] = -1;//column start
			recordCellList[0][1] = -1;//row start
			recordCellList[0][2] = -1;//column end
			recordCellList[0][3] = -1;//row end
			if (recordRange != null && recordRange.length > 0) {
				recordCellList[0][0] = recordRange[0].getTopLeft().getColumn();
				recordCellList[0][1] = recordRange[0].getTopLeft().getRow();
				recordCellList[0][2] = recordRange[0].getBottomRight().getColumn();
				recordCellList[0][3] = recordRange[0].getBottomRight().getRow();
			}

			int allWidth = 0;
			for (int i = startCol; i < endCol; i++) {
				allWidth += (sheet.getColumnView(i).getSize() / 15);//每一个象素15
			}

			allWidth = 1120;

			String cellValue = "";//单个单元格的内容

			// 标志本范围内的每行每列是否已经初始化过了,因为同样高度的行,或者同宽度的列,只需要初化一次.类是css一样
			boolean[] initWidth = new boolean[endCol - startCol];
			boolean[] initHeight = new boolean[endRow - startRow];

			rst.append("<table id='maintab' border=0 style='border-color:black;border-collapse:collapse;'>\n");

			int index = 0;
			for (int r = startRow; r < endRow; r++) {
				rst.append("<tr>");
				for (int c = startCol; c < endCol; c++) {
					// A result of 0 or more is the top-left cell of merge i, -1 is a cell covered
					// by a merge, and -2 is a cell outside every merge.
					index = isInRange(MergedCellList, c, r);

					// Covered cells get no td, because the top-left cell's colspan and rowspan
					// already fill their space.
					if (index != -1) {
						// The id is the Excel-style address, so c=0, r=0 gives "A1".
						rst.append("<td id=" + getColumn(c + 1) + (r + 1) + " nowrap=true");

						// Height is written once per row, and only from a cell outside any merge;
						// a row size of 300 gives height=20.
						if (initHeight[r - startRow] == false && index == -2) {
							rst.append(" height=" + (sheet.getRowView(r).getSize() / 15));
							initHeight[r - startRow] = true;
						}

						// Width is written once per column, and only from a cell outside any
						// merge; a column size of 2560 gives width=80.
						if (initWidth[c - startCol] == false && index == -2) {
							rst.append(" width=" + (sheet.getColumnView(c).getSize() / 32));
							initWidth[c - startCol] = true;
						}

						if (index >= 0) {
							// A span attribute is written only when the merge covers more than one
							// column or row.
							if (MergedCellList[index][2] - MergedCellList[index][0] > 0) {
								rst.append(" colspan=" + (MergedCellList[index][2] - MergedCellList[index][0] + 1));
							}

							if (MergedCellList[index][3] - MergedCellList[index][1] > 0) {
								rst.append(" rowspan=" + (MergedCellList[index][3] - MergedCellList[index][1] + 1));
							}
						}

						try {
							Cell cell = sheet.getCell(c, r);//读取单元格
							if (cell != null) {
								cellValue = cell.getContents();//读取单元格内容

								// Passing the merge index lets the border rule treat a merged
								// cell's top-left differently.
								rst.append(getCellStyle(cell, index));//读取单元格样式,输出为class
								

								if (cell.getType() == CellType.NUMBER_FORMULA ){
									rst.append(" Formula=\"");
									rst.append(StringEscapeUtils.escapeHtml(((FormulaCell) cell).getFormula()));
									rst.append("\"");
								}
							}
						} catch (Exception ex1) {
							// If reading the cell fails, the exception message is shown as the
							// cell text.
							cellValue = ex1.getMessage();
						}
						
						// Anything above -2 means the cell is inside the record range, so its
						// contents are blanked. Without that name the range is -1,-1 to -1,-1, and
						// no cell matches.
						if (isInRange(recordCellList,c,r) > -2){
							cellValue = "&nbsp;";
						}else if (cellValue.equals("")) {
							cellValue = "&nbsp;";
						} else {
							cellValue = StringEscapeUtils.escapeHtml( cellValue );
						}

						rst.append(">" + cellValue);
						rst.append("</td>");
					}
				}

				rst.append("</tr>\n");
			}

			rst.append("</table>\n");

			workbook.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			// a failure closes the workbook too and returns ""
			workbook.close();
			return "";
		}
		
		// The head has to be inserted last, because getAllStyle reads the classes that
		// getCellStyle registered during the loop. The id 'maintab' passed to the script matches
		// the table's id.
		rst.insert(0, 
				"<html>\n" +
				"<head>\n" +
				"<meta http-equiv=Content-Type content=\"text/html; charset=gb2312\">" +
				getAllStyle() +
				"<script language=JavaScript src='ExcelUtil.js'></script>\n" +
				"</head>\n" +
				"<body leftmargin=5 topmargin=5 marginwidth=0 marginheight=0>\n" +
				"<script>writeUnitSelectTag();</script>\n" +
				"<script>writeChangeZoomTag('maintab');</script>\n\n"
				);
		rst.append("<script>requestData();</script>\n");
		rst.append("\n</body>\n</html>\n");

		return rst.toString();
	}

	/**
	 * 计算col,row是否在指定的某个区域中
	 * 
	 * @param Ranges
	 *            区域列表
	 * @param col
	 *            列格子
	 * @param row
	 *            行格子
	 * @return 0 以上, 是第i个区域的左上角格子; -1, 在某个区域中但不是左上角; -2, 不在任何区域中
	 */
	private int isInRange(int[][] Ranges, int col, int row) {
		// Ranges are checked in order and the first match wins; for a merge B2:C3 at index 0,
		// (1,1) gives 0, (2,1) gives -1 and (0,0) gives -2.
		int rst = -2;

		for (int i = 0; i < Ranges.length; i++) {
			if (col == Ranges[i][0] && row == Ranges[i][1]) {
				return i;
			} else if (col >= Ranges[i][0] && col <= Ranges[i][2] && row >= Ranges[i][1] && row <= Ranges[i][3]) {
				return -1;
			}
		}

		return rst;
	}

	private String int1ToHex(int value) {
		// Returns the low 8 bits as two lowercase hex digits, so 255 becomes "ff" and 16 becomes
		// "10".
		int high = (value >> 4) & 0x0f, low = value & 0x0f;

		return new StringBuilder().append(nibbleToHex(high)).append(nibbleToHex(low)).toString();
	}

	private char nibbleToHex(int c) {
		// Values 0 to 9 map to the digits '0' to '9', and 10 to 15 map to 'a' to 'f'.
		if (c < 10) {
			return (char) ('0' + c);
		}

		return (char) ('a' + (c - 10));
	}

	private String getHtmlColor(Colour colour) {
		// Builds "#rrggbb" from the colour's default RGB, so red 255, green 0 and blue 128 give
		// "#ff0080".
		return new StringBuilder("#").append(int1ToHex(colour.getDefaultRGB().getRed())).append(int1ToHex(colour.getDefaultRGB().getGreen())).append(int1ToHex(colour.getDefaultRGB().getBlue()))
				.toString();
	}

	private String escapeCss(String value) {
		// A null font name produces an empty family value.
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char ch : value.toCharArray()) {
			// Letters, digits, space, hyphen and underscore are kept as they are. Any other
			// character becomes a backslash, its hex code and a space that ends the escape, so
			// "Arial,Bold" becomes "Arial\2c Bold".
			if (Character.isLetterOrDigit(ch) || ch == ' ' || ch == '-' || ch == '_')
				sb.append(ch);
			else
				sb.append('\\').append(Integer.toHexString(ch)).append(' ');
		}
		return sb.toString();
	}

	private String getStyleName(String style) {
		// Cells with the same declaration string share one class name; the first new style gets "
		// class=s1", the next " class=s2". The leading space is there because the result is
		// appended inside the td tag.
		String name = cssList.get(style);

		if (name != null)
			return " class=s" + name;

		cssList.put(style, String.valueOf(cssCounter));
		return " class=s" + cssCounter++;
	}

	private String getAllStyle() {
		String rst = "<style>\n<!--\n";

		String css = "";
		// Hashtable order is unspecified, which is harmless here because each rule stands alone.
		Enumeration<String> e = cssList.keys();
		while (e.hasMoreElements()) {
			css = e.nextElement();
			rst += ".s" + cssList.get(css) + " {" + css + "}\n";
		}

		rst += "-->\n</style>\n";

		return rst;
	}

	/*
	 * 获取border-style
	 */
	private String getCellBorderStyle(Cell cell, int mergedCellIndex) {
		CellFormat format = cell.getCellFormat();

		// In effect, a cell outside any merge is solid only when all four sides have a border. A
		// merged top-left cell is solid unless its left, top and right are all NONE, so a
		// non-merged cell with only a bottom border gets none.
		String borderStyle = "border-collapse:collapse;border-width:0.5pt;";

		// 四边都有边框或是合并单元格时,再按各边边框决定
		if ((format.getBorderLine(Border.LEFT) != BorderLineStyle.NONE && format.getBorderLine(Border.TOP) != BorderLineStyle.NONE && format.getBorderLine(Border.RIGHT) != BorderLineStyle.NONE && format
				.getBorderLine(Border.BOTTOM) != BorderLineStyle.NONE)
				|| mergedCellIndex >= 0) {
			/*
			 * 四边都没有边框,或者只可能有下边框,设为无边框
			 */
			if (format.getBorderLine(Border.LEFT) == BorderLineStyle.NONE && format.getBorderLine(Border.TOP) == BorderLineStyle.NONE && format.getBorderLine(Border.RIGHT) == BorderLineStyle.NONE
					&& format.getBorderLine(Border.BOTTOM) == BorderLineStyle.NONE) {
				borderStyle += borderStyle += "border-style:none;";
			} else if (format.getBorderLine(Border.LEFT) == BorderLineStyle.NONE && format.getBorderLine(Border.TOP) == BorderLineStyle.NONE && format.getBorderLine(Border.RIGHT) == BorderLineStyle.NONE) {
				borderStyle += borderStyle += "border-style:none;";
			} else {
				borderStyle += "border-style:solid;";
			}
		} else {
			// 其他情况设为无边框
			borderStyle += borderStyle += "border-style:none;";
		}

		return borderStyle;
	}

	/*
	 * 获取格式
	 */
	private String getCellStyle(Cell cell, int mergedCellIndex) {
		String rst = "";

		try {
			String alignString, fontStyle, fontString, bgString, borderStyle, style;

			CellFormat format = cell.getCellFormat();

			// With no format the td carries no class attribute.
			if (format == null)
				return rst;

			alignString = "text-align:left;";

			// NUMBER cells with the general alignment are right-aligned.
			if (format.getAlignment() == Alignment.RIGHT || (cell.getType() == CellType.NUMBER && format.getAlignment() == Alignment.GENERAL)) {
				alignString = "text-align:right;";
			} else {
				if (format.getAlignment() == Alignment.CENTRE) {
					alignString = "text-align:center;";
				} else {
					if (format.getAlignment() == Alignment.JUSTIFY)
						alignString = "text-align:justify;";
				}
			}

			fontStyle = "font-family:" + escapeCss(format.getFont().getName()) + ";";
			fontStyle += "font-size:" + format.getFont().getPointSize() + "pt;";
			fontStyle += "font-weight:" + format.getFont().getBoldWeight() + ";";

			fontString = "color:" + getHtmlColor(format.getFont().getColour()) + ";";

			bgString = "background:" + getHtmlColor(format.getBackgroundColour()) + ";";

			borderStyle = getCellBorderStyle(cell, mergedCellIndex);

			// The concatenation order is fixed, so the same formatting always produces the same
			// map key and therefore the same class.
			style = bgString + fontString + alignString + fontStyle + borderStyle;

			return getStyleName(style);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 把从1开始计数的colNumber列号转换成具体列标名，比如1==>A, 27==>AA; 0也返回A
	 * 
	 * @param colNumber 列号
	 * @return 转换结果
	 */
	public static String getColumn(int colNumber) {
		String ascci = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String rst = "";
		int e = 26;
		// Each pass takes the last letter and moves to the prefix, so 28 gives 'B', then c becomes
		// 1 and gives 'A', for "AB". The space at index 0 is never picked, and a negative input
		// returns "".
		for (int c = colNumber; c > 0; c = (c - 1) / e) {
			rst = ascci.charAt((c - 1) % e + 1) + rst;
		}
		if (colNumber == 0) {
			rst = "A";
		}
		return rst;
	}

	/**
	 * Converts one fixed workbook file, writes the HTML beside it and prints the elapsed
	 * milliseconds.
	 */
	public static void main(String[] args) throws Exception {
		long s = System.currentTimeMillis();

		Excel2Html e2h = new Excel2Html();

		System.out.println("\n=====================开始计算耗时\n");
		String str = e2h.getHtml("D:/lab/ExcelRpt/docs/test.xls");

		FileOutputStream os = new FileOutputStream("D:/lab/ExcelRpt/docs/test.xls.htm");

		// getBytes uses the platform's default encoding, whatever charset the meta tag declares.
		os.write(str.getBytes());

		os.flush();
		os.close();

		System.out.print("\n=====================耗时：");
		System.out.print(System.currentTimeMillis() - s);
	}

}
