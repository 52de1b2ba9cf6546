/*
 * Opens an Excel workbook and either writes an HTML rendering next to it or, through ParseDefine,
 * collects its named ranges into a map. The two Parse overloads each set either a file name or a
 * stream, clearing the other, and then share the private Parse, which opens the workbook and hands
 * it to ParseHtml. ParseHtml writes fileName plus ".htm" from sheet 0 only when a file name is
 * set. ExcelBuilder calls ParseDefine on an already open template: names starting with "Print_"
 * map to an address string, and other names map to their top-left cell's comment.
 */
package selnebex.jexcelapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import jxl.Range;
import jxl.Workbook;

import org.apache.log4j.Logger;

public class ExcelParser {

	//日志器
	public static Logger logger = Logger.getLogger(ExcelParser.class.getName());
	
	//输入Excel文件名
	private String excelFileName = "";
	private InputStream excelInputStream = null;
	
	
	/**********************************************
	 * 构造方法
	 *********************************************/
	public ExcelParser() {
	}
	
	/**********************************************
	 * 解析Excel
	 * @param fileName
	 *********************************************/
	public boolean Parse(String fileName) {
		excelFileName = fileName;
		excelInputStream = null;
		return Parse();
	}

	/**********************************************
	 * 解析Excel
	 * @param is
	 *********************************************/
	public boolean Parse(InputStream is) {
		// With the file name cleared, ParseHtml closes the workbook and returns false, so a stream
		// parse always reports false.
		excelFileName = "";
		excelInputStream = is;
		return Parse();
	}
	

	/**********************************************
	 * 解析Excel
	 *********************************************/
	private boolean Parse() {
		try {
			
			//产生一个WorkBook对象, WorkBook是Excel中对Excel文件本省的一个抽象
			Workbook workbook;
			if (excelInputStream!=null) {
				workbook = Workbook.getWorkbook(excelInputStream);
			}
			else {
				workbook = Workbook.getWorkbook(new File(excelFileName));
			}
			
			//转换成Html文件
			if (!ParseHtml(workbook)) return false;
			
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		return true;

	}
	
	/**********************************************
	 * 按名称来寻找单元格的批注
	 * @param name
	 *********************************************/
	private String getCommentByName(Workbook workbook,String name) {
		// Only the first range found for the name is used; a missing name or a top-left cell
		// without features gives "".
		String rst = "";
		Range[] ranges = workbook.findByName(name);
		if (ranges==null){
			return rst;
		}
		if (ranges.length==0){
			return rst;
		}
		if (ranges[0].getTopLeft().getCellFeatures()==null){
			return rst;
		}
		rst = ranges[0].getTopLeft().getCellFeatures().getComment();
		logger.debug("Find Tag " + name + ", comment = " + rst);	
		return rst;
		
		
	}	
	
	/**********************************************
	 * 按名称来寻找单元格的区间
	 * @param name
	 *********************************************/
	private String getRangeByName(Workbook workbook,String name) {
		// Addresses use zero-based rows and columns: a range B2:D10 gives "R1C1:R9C3", and a
		// missing name gives "".
		String rst = "";
		Range[] ranges = workbook.findByName(name);
		if (ranges==null){
			return rst;
		}
		if (ranges.length==0){
			return rst;
		}
		
		rst += "R" + ranges[0].getTopLeft().getRow();
		rst += "C" + ranges[0].getTopLeft().getColumn() + ":";
		rst += "R" + ranges[0].getBottomRight().getRow();
		rst += "C" + ranges[0].getBottomRight().getColumn();
		
		logger.debug("Find Tag " + name + ", address = " + rst);	
		return rst;
	}
	
	
	
	/***************************************************************
	 * 解析模板定义结构
	 **************************************************************/
	
	public boolean ParseDefine(Workbook workbook,Map defineMap) {
		try {
			String[] names = workbook.getRangeNames();
			for (int i=0;i<names.length;i++){
				// This covers every ReportTag Print_ name, such as Print_Record and Print_Area,
				// which are stored as addresses rather than comments.
				if (names[i].startsWith("Print_")){
					defineMap.put(names[i], getRangeByName(workbook,names[i])); 
				}
				else{
					defineMap.put(names[i], getCommentByName(workbook,names[i]));
				}
			}
			return true;
		}
		catch(Exception ex){
			ex.printStackTrace();
			// Entries added before the failure stay in the map.
			return false;
		}
	}
	
	/***************************************************************
	 * 解析Excel生成html文件
	 **************************************************************/
	
	private boolean ParseHtml(Workbook workbook) {
		try {
			//流没有文件名, 不转换也不写Html文件
			if ("".equals(excelFileName)) {
				workbook.close();
				return false;
			}
			Excel2Html excel2Html = new Excel2Html();
			// Only the first sheet is rendered.
			String html = excel2Html.getHtml(workbook, 0);
			FileOutputStream os = new FileOutputStream(excelFileName + ".htm");
			try {
				os.write(html.getBytes());
				os.flush();
			} finally { os.close(); }
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
		
	public static void main(String[] args) throws Exception {
		long s = System.currentTimeMillis();
		ExcelParser ep = new ExcelParser();
		System.out.println("\n=====================开始计算耗时\n"); 
		ep.Parse("D:/lab/ExcelRpt/docs/test.xls");
		System.out.print("\n=====================耗时：");
		System.out.print(System.currentTimeMillis()-s);
	}	
}
