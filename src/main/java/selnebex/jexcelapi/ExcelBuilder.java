/*
 * Fills an Excel template with database query results and request parameter values, then writes
 * the filled workbook to a stream or a file. Callers construct it with a template path, call
 * setParameters, then call either getExcelFile overload; both store the target in a field and run
 * getExcel. getExcel reads the template's named ranges through ExcelParser.ParseDefine. It runs
 * each Rpt_SQL_ range's comment as a parameterized query through FillResultSet2Excel, and expands
 * ${name} placeholders into Rpt_Parameter_ cells through fillParameter. For file output only, it
 * then has FormulaCalc recalculate the written file, and buildDataXml turns the Print_Record range
 * into dataXML.
 */
package selnebex.jexcelapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Cell;
import jxl.CellType;
import jxl.NumberFormulaCell;
import jxl.Range;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

import selnebex.dao.DBHelper;

public class ExcelBuilder {

	//日志器
	public static Logger logger = Logger.getLogger(ExcelBuilder.class.getName());
	

	
	//输出Excel文件名
	private String excelOutputFileName = "";
	/**
	 * Path of the template workbook; buildJavaScript also derives its ".js" output path from it.
	 */
	private String excelTemplateFileName = "";
	/**
	 * When non-null, getExcel writes to this stream and returns right after the first write, so
	 * recalculation, dataXML and the extra ".xls" copy are skipped.
	 */
	private OutputStream excelOutputStream = null;
	
	//生成的JavaScript代码用来放到HTML里
	public String javaScript = "";
	/**
	 * Holds the XML built by buildDataXml, or "error:" plus the exception message when getExcel
	 * fails; it stays "" if the template has no Print_Record range.
	 */
	public String dataXML = "";
	
	/**
	 * Collects one <data> element per filled parameter cell and is prepended inside <root> by
	 * buildDataXml; it is never reset, so reusing an instance keeps appending.
	 */
	public String parameterXML = "";
	
	/**
	 * Values are cast to String[] by getParameter, matching the shape of a servlet request
	 * parameter map.
	 */
	public Map parameterList;
	
	/**********************************************
	 * 构造方法
	 * @param templateFileName
	 *********************************************/
	public ExcelBuilder(String templateFileName) {
		excelTemplateFileName = templateFileName;
	}	

	/**********************************************
	 * 获得Excel
	 * @param outputFileName
	 *********************************************/
	public boolean getExcelFile(String outputFileName) {
		excelOutputFileName = outputFileName;
		return getExcel();
	}
	
	
	/**********************************************
	 * 获得Excel
	 * @param outputStream
	 *********************************************/
	public boolean getExcelFile(OutputStream outputStream) {
		// The stream stays set afterwards, so a later getExcelFile(String) call on the same
		// instance still writes to this stream, because getExcel checks the stream first.
		excelOutputStream = outputStream;
		return getExcel();
	}
	
	public void setParameters(Map map) {
		parameterList = map;
	}

	/**********************************************
	 * getParameter for java ISO-8859-1-->gbk
	 * @param name
	 *********************************************/
	private String getParameter(String name) {
		// An absent name yields "", so its placeholder is replaced by nothing. Only the first
		// value of a multi-valued parameter is used, and its ISO-8859-1 bytes are decoded again as
		// GBK.
		String rst = "";
		if (parameterList.get(name)!=null){
			rst = ((String[])parameterList.get(name))[0]; 
			try {
				rst = new String(rst.getBytes("ISO-8859-1"),"GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return rst;
	}	

	/**
	 * True for any text Double.parseDouble accepts, including "NaN" and values with surrounding
	 * whitespace; "" and "abc" give false.
	 */
	private boolean isDouble(String str){
		try {
			Double.parseDouble(str);
			return true;
		}catch(Exception ex) {
			return false;
		}

	}

	
	/**
	 * Writes column names on the start cell's row and one row per record below it, using the row
	 * under the header as per-column style templates. Example: a start cell at B3 puts headers in
	 * B3 onward, and the first record in B4 onward (over the template row), the next in B5. A null
	 * start cell means A1. It returns false in every case, and getExcel ignores the result.
	 */
	private boolean FillResultSet2Excel(WritableSheet wsheet,ResultSet rs,Cell startCell) throws Exception {
		int row=0,col=0;
		if (startCell!=null){
			row = startCell.getRow();
			col = startCell.getColumn();
		}
		ResultSetMetaData rsmd = rs.getMetaData();
		WritableCell[] tempCells = new WritableCell[rsmd.getColumnCount()];
		WritableCell cell;
		
		
		//先填头
		for(int i=1;i<=rsmd.getColumnCount();i++) {
			cell = wsheet.getWritableCell(i-1+col, row);
			// A non-empty header cell is cast to Label, so a header position holding a number or
			// formula throws and getExcel reports the error.
			if (cell.getType()==jxl.CellType.EMPTY){
				cell = new Label(i-1+col,row,rsmd.getColumnName(i));
				wsheet.addCell(cell);
			}
			else{
				((Label)cell).setString(rsmd.getColumnName(i));
			}
			// The template cell is captured for every column before any record is written; the
			// first record then overwrites that same row.
			cell = wsheet.getWritableCell(i-1+col,row+1);
			tempCells[i-1]=cell;
		}
		row++;
		//填记录
		while(rs.next()) {
			for(int i=1;i<=rsmd.getColumnCount();i++) {
				// copyTo gives a cell of the template's type and format at the new position, and
				// the type chosen below depends on it.
				cell = tempCells[i-1].copyTo(i-1+col,row);
				String fieldValue = "";
				// An SQL NULL becomes "", which a text cell shows as empty and a number cell
				// stores as 0.
				if (rs.getString(i)!=null) {
					fieldValue = rs.getString(i);
				}
				if (cell.getType()==jxl.CellType.LABEL) {
					((Label)cell).setString(fieldValue);
				}
				else if (cell.getType()==jxl.CellType.NUMBER) {
					// Non-numeric text such as "abc" in a number column is stored as 0.
					if (this.isDouble(fieldValue))
						((jxl.write.Number)cell).setValue(Double.parseDouble(fieldValue));
					else
						((jxl.write.Number)cell).setValue(0);
				}
				else if (cell.getType()==jxl.CellType.EMPTY) {
					// An empty template cell becomes a text label; any other type, such as a
					// formula, keeps the copied template content.
					cell = new Label(i-1+col,row,fieldValue);
				}
				// addCell replaces whatever cell already sits at that position.
				wsheet.addCell(cell);
			}
			row++;
		}
		return false;
	}
	
	/**********************************************
	 * 获得Excel
	 *********************************************/
	private boolean getExcel(){
		
		// The template is opened read-only and copied into a writable workbook bound to the stream
		// or output file. All reads of named ranges and comments then go through the template,
		// while all writes go to the copy.
		try {
			long t = System.currentTimeMillis();
			Workbook workbook_template = Workbook.getWorkbook(new File(excelTemplateFileName));
			WritableWorkbook workbook;

			
			if (excelOutputStream!=null){
				workbook = Workbook.createWorkbook(excelOutputStream,workbook_template);
			}
			else{
				workbook = Workbook.createWorkbook(new File(excelOutputFileName),workbook_template);
			}
			
			Map defineMap = new HashMap();
			ExcelParser excelParser = new ExcelParser();
			// If parsing fails, nothing is filled and the copy is written unchanged.
			if (excelParser.ParseDefine(workbook_template, defineMap)) {
				//建数据库连接，以便查询SQL写报表时用
				DBHelper db = new DBHelper(null);
				
				// HashMap order means SQL and parameter ranges are processed in no fixed order, so
				// ranges must not overlap.
				Iterator keys = defineMap.keySet().iterator();
				while(keys.hasNext()){
					String key = keys.next().toString();
					// The start cell's comment holds the SQL or the parameter text; it is removed
					// after filling so it does not appear in the output.
					WritableCell startCell = null;
					if (key.startsWith(ReportTag.RptTag_SQL)){

						//语句中的参数换成?, 参数值另行传入
						String val = defineMap.get(key).toString();
						List params = new ArrayList();
						// Placeholders become "?" and their values are added to params in textual
						// order, so the driver binds them positionally.
						val = replaceSqlParameter(val, params);
						
						//检地输出范围
						startCell = workbook.findCellByName(key);
						
						//填充数据, 然后关闭连接
						ResultSet rs = db.getResultSet("",val,params);
						try {
							// The third "_"-separated part of the name picks the sheet:
							// "Rpt_SQL_Data" and "Rpt_SQL_Data_2" both fill sheet "Data".
							FillResultSet2Excel(workbook.getSheet(key.split("_")[2]),rs,startCell);
						} finally { rs.getStatement().getConnection().close(); }
					}
					else if (key.startsWith(ReportTag.RptTag_Param)){

						//替换语句中的参数
						String val = defineMap.get(key).toString();
						
						//检地输出范围
						startCell = workbook.findCellByName(key);
						
						fillParameter(startCell,val);
					}
					
					else{
						// Other names, such as the Print_ ranges, are neither filled nor stripped
						// of their comments.
						continue;
					}
					//移去批注
					startCell.getCellFeatures().removeComment();
				}
			}	
			
			//保存临时Excel模板
			workbook.write();
			workbook.close();
			workbook_template.close();
			
			// All the printed timings are measured from the same start, so each one is cumulative.
			System.out.println("FillData     used time : " + (System.currentTimeMillis()-t));
			//写到输出流时没有文件可重算, 填好的工作簿已经输出
			if (excelOutputStream!=null) return true;
			
			//重算数据
			FormulaCalc.getInstance().calc(excelOutputFileName);
			
			System.out.println("FormulaCalc  used time : " + (System.currentTimeMillis()-t));
			//翻译xml数据
			
			Workbook workbook_calc = Workbook.getWorkbook(new File(excelOutputFileName));
			// The recalculated file is copied to the output name plus ".xls"; for the servlet's
			// "a.xls.xls" output the final file is "a.xls.xls.xls".
			workbook = Workbook.createWorkbook(new File(excelOutputFileName+".xls"),workbook_calc);
		
			// Besides building dataXML, this writes the computed values over the formula cells in
			// the record range, so they survive the sheet removal below.
			this.buildDataXml(workbook);
			
			System.out.println("buildDataXml used time : " + (System.currentTimeMillis()-t));
			
			//去掉多余的Sheet
			for(int i=workbook.getNumberOfSheets()-1;i>0;i--){
				// Sheets are removed from the last index down, so the earlier indices stay valid;
				// only sheet 0 remains.
				workbook.removeSheet(i);
			}
			
			workbook.write();
			workbook.close();
			workbook_calc.close();
			System.out.println("WriteExcel   used time : " + (System.currentTimeMillis()-t));
		} 
		catch (Exception ex) {
			this.dataXML = "error:" + ex.getMessage();
			ex.printStackTrace();
			return false;
		}
		return true;
	}	
	
	/**
	 * The pattern stops before "}", so substring(2) yields the bare name. Each name found is
	 * replaced at every occurrence, and quoteReplacement keeps "$" and "\" in values literal.
	 * Example: "Total ${a} of ${b}" with a=5 and b=9 gives "Total 5 of 9".
	 */
	private String replaceAllParameter(String value){
		String rst = value;
		
		Pattern p = Pattern.compile("\\$\\{[^}]+");
		Matcher m = p.matcher(rst);
		while (m.find()) {
			String name = m.group().substring(2);
			String val = getParameter(name);
			rst = rst.replaceAll("\\$\\{" + name + "}",Matcher.quoteReplacement(val));
		}
		
		return rst;
	}		
	
	//语句中的参数(或含参数的字符串常量)换成?, 其值依次放入params
	private String replaceSqlParameter(String value, List params){
		StringBuffer sb = new StringBuffer();
		// The first alternative matches a whole quoted literal that contains a placeholder, so the
		// quotes go away along with it; quoted literals without placeholders are left as written.
		Matcher m = Pattern.compile("'[^']*\\$\\{[^}]+}[^']*'|\\$\\{[^}]+}").matcher(value);
		while (m.find()) {
			String s = m.group();
			if (s.startsWith("'")) {
				// Example: "where a=${x} and b like '%${y}%'" with x=1 and y=k becomes "where a=?
				// and b like ?" with params ["1", "%k%"].
				params.add(replaceAllParameter(s.substring(1, s.length() - 1)));
			} else {
				params.add(getParameter(s.substring(2, s.length() - 1)));
			}
			// appendReplacement copies the SQL text since the previous match and then a "?";
			// appendTail adds the text after the last match.
			m.appendReplacement(sb, "?");
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	private void fillParameter(WritableCell cell,String comment) {

		// The cell's comment text, with its placeholders expanded, is the value used both in the
		// XML and in the cell.
		String cellValue = replaceAllParameter(comment);
		
		//生成参数xml数据
		parameterXML += "<data name=\"" + Excel2Html.getColumn(cell.getColumn()+1) + (cell.getRow()+1) + "\" value=\"" + StringEscapeUtils.escapeXml(cellValue) + "\"/>";	
		
		// Only text cells receive the value; cells of other types keep their content but still get
		// an XML entry.
		if (cell.getType() == jxl.CellType.LABEL) {
			((Label)cell).setString(cellValue);
		}
	}
	
	/**
	 * Reads the first Print_Record range on sheet 0 and builds one JavaScript assignment per cell,
	 * named by its column label and 1-based row. It also overwrites formula cells with their
	 * current values, keeping their format, and saves the script to the template path plus ".js".
	 * It returns without doing anything if the name is absent.
	 */
	public void buildJavaScript(WritableWorkbook workbook) throws Exception{
	
		Range[] recordRange = workbook.findByName(ReportTag.RptTag_Record);
		
		if (recordRange==null){
			return;
		}
		
		if (recordRange.length==0){
			return;
		}
		
		//得到范围区间
		int startRow = recordRange[0].getTopLeft().getRow();
		int startCol = recordRange[0].getTopLeft().getColumn();
		int endRow = recordRange[0].getBottomRight().getRow();
		int endCol = recordRange[0].getBottomRight().getColumn();		
		
		WritableSheet sheet = workbook.getSheet(0);
		StringBuffer sb = new StringBuffer();
		for(int r=startRow;r<=endRow;r++){
			for(int c=startCol;c<=endCol;c++){
				Cell cell = sheet.getCell(c,r);
				String value = cell.getContents();
				//js数据
				sb.append(Excel2Html.getColumn(c+1) + (r+1) + ".innerText=\"" + StringEscapeUtils.escapeJavaScript(value) + "\";\n\r");
				//存储数据
				WritableCell wcell = null;
				if (cell.getType()==jxl.CellType.STRING_FORMULA){
					wcell = new Label(c,r,value);
				} 
				else if (cell.getType()==jxl.CellType.NUMBER_FORMULA){
					wcell = new jxl.write.Number(c,r,((NumberFormulaCell)cell).getValue());
				}
				else{
					// Cells that are not string or number formulas are only printed and stay as
					// they are.
					System.out.println(cell.getType().toString());
				}
				
				if (wcell!=null){
					wcell.setCellFormat(cell.getCellFormat());
					sheet.addCell(wcell);
				}
			}
		}
		javaScript=sb.toString();
		
		try {
			FileOutputStream fos = new FileOutputStream(excelTemplateFileName + ".js");
			// The script is written with the platform default charset.
			fos.write(sb.toString().getBytes());
			fos.flush();
			fos.close();		
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds a gb2312-declared <root> containing parameterXML, then one <data> element per
	 * non-empty cell of the first Print_Record range on sheet 0. The same pass replaces formula
	 * cells with their computed values, with the format copied, so the remaining sheet holds plain
	 * values.
	 */
	private void buildDataXml(WritableWorkbook workbook) throws Exception{
		
		Range[] recordRange = workbook.findByName(ReportTag.RptTag_Record);
		
		if (recordRange==null){
			return;
		}
		
		if (recordRange.length==0){
			return;
		}
		
		//得到范围区间
		int startRow = recordRange[0].getTopLeft().getRow();
		int startCol = recordRange[0].getTopLeft().getColumn();
		int endRow = recordRange[0].getBottomRight().getRow();
		int endCol = recordRange[0].getBottomRight().getColumn();		
		
		WritableSheet sheet = workbook.getSheet(0);
		
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"gb2312\" ?>");

		//产生参数
		sb.append("<root>");
		sb.append(parameterXML);	
		
		
		for(int r=startRow;r<=endRow;r++){
			for(int c=startCol;c<=endCol;c++){
				Cell cell = sheet.getCell(c,r);
				String value = cell.getContents();
				String value2Xml = StringEscapeUtils.escapeXml(value);
				// Empty cells get no element, so consumers must treat a missing name as empty.
				if (!value2Xml.equals("")){
					//存储数据
					sb.append("<data name=\"" + Excel2Html.getColumn(c+1) + (r+1) + "\" value=\"" + value2Xml + "\"/>");
				}
				WritableCell wcell = null;
				if (cell.getType()==jxl.CellType.STRING_FORMULA){
					wcell = new Label(c,r,value);
				} 
				else if (cell.getType()==jxl.CellType.NUMBER_FORMULA){
					wcell = new jxl.write.Number(c,r,((NumberFormulaCell)cell).getValue());
				}
				if (wcell!=null){
					wcell.setCellFormat(cell.getCellFormat());
					sheet.addCell(wcell);
				}
			}
		}
		//添加时间戳
		sb.append("<time name=\"\" value=\"\"/>");
		sb.append("</root>");
		dataXML=sb.toString();
		
	}
	
	/**
	 * Prints the matches of the placeholder pattern: for "中国${aaaabbb}+${1}" it prints "${aaaabbb"
	 * at 2-10 and "${1" at 13-15, since the pattern stops before "}".
	 */
	public static void main(String[] args) {
		long t = System.currentTimeMillis();
		System.out.println("Use time : " + (System.currentTimeMillis()-t));
		
		Pattern p = Pattern.compile("\\$\\{[^}]+");
		Matcher m = p.matcher("中国${aaaabbb}+${"+1+"}");
		while (m.find()) {
			System.out.println("Match \"" + m.group() +
		          "\" at positions " + m.start() + "-"
		            + (m.end()-1));
			}
		
	}	
	
}
