/*
 * Serves report templates from a "template" directory over HTTP, with GET handled the same way as
 * POST. Parameter t names the template, and target picks the action. "save" stores the request
 * body as the template and regenerates its ".htm". "xml" fills the template into a file and
 * returns ExcelBuilder.dataXML. "xls" streams the filled workbook as a download. Anything else,
 * "htm" by default, returns the stored ".htm". Any exception is answered with its HTML-escaped
 * message.
 */
package selnebex.jexcelapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.util.HtmlUtils;

import selnebex.dao.DBHelper;

public class ReportServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	//日志器
	public static Logger logger = Logger.getLogger(ReportServlet.class.getName());
	//Excel文件路径
	public String ReportFilePath;

	public String getTempleteDir() {
		URL url = ReportServlet.class.getResource("");
		// Example: "file:/app/WEB-INF/classes/selnebex/jexcelapi/" splits at "classes" into
		// "file:/app/WEB-INF/", and substring(5) drops "file:", giving "/app/WEB-INF/template".
		String rst =url.toString().split("classes")[0].substring(5);
		return rst + "template";
	}


	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		long t = System.currentTimeMillis();
		response.setContentType("text/html;charset=GBK");
		
		try {
			//模板文件名
			String templateExcelFile = request.getParameter("t");

			String templateFile = templateExcelFile;
			
			//模板目录
			templateExcelFile = ReportFilePath + "/" + templateExcelFile;
			
			if (templateFile==null){
				throw(new Exception("没有指定模板文件!"));
			}	
			
			//不允许跳出模板目录
			if (templateFile.indexOf("..")>=0){
				throw(new Exception("非法的模板文件名!"));
			}
			
			//输出文件类型参数
			String target = request.getParameter("target");
			
			if (target==null){
				target="htm";
			}
			
			// Saving comes before the existence check, so it can create a template as well as
			// replace one.
			if (target.equalsIgnoreCase("save")){
				InputStream sis = request.getInputStream();
				FileOutputStream fos = new FileOutputStream(templateExcelFile);
				try {
					byte[] bytes = new byte[1024];
					int len;
					// read returns -1 at end of stream, which stops the loop.
					while ((len=sis.read(bytes))>0){
						fos.write(bytes,0,len);
					}
					
					fos.flush();
				} finally { fos.close(); }
				
				// "ok" is sent before the HTML is generated, so a later failure appends the error
				// message after it.
				response.getOutputStream().write("ok".getBytes());
				response.getOutputStream().flush();
				
				//产生对应HTML文件
				Excel2Html excel2Html = new Excel2Html();
				String html = excel2Html.getHtml(templateExcelFile);
				fos = new FileOutputStream(templateExcelFile + ".htm");
				try {
					fos.write(html.getBytes());
					fos.flush();
				} finally { fos.close(); }
				
				return;
			}
				
			File file = new File(templateExcelFile);
			if (!file.exists()){
				throw(new Exception("指定模板文件找不到!"));
			}
			
			if (target.equalsIgnoreCase("xml")){
				
				ExcelBuilder excelBuilder = new ExcelBuilder(templateExcelFile);
				excelBuilder.setParameters(request.getParameterMap());
				// The filled file is written beside the template as its name plus ".xls"; dataXML
				// holds either the XML or "error:" plus the exception message, and is sent as
				// gb2312 bytes.
				excelBuilder.getExcelFile(templateExcelFile + ".xls");
				response.setContentType("text/xml");
				response.getOutputStream().write(excelBuilder.dataXML.getBytes("gb2312"));
			}
			else if (target.equalsIgnoreCase("xls")){
				response.setContentType("application/vnd.ms-excel");
				//告诉客户端要下载文件的文件名
				response.setHeader("Content-Disposition","attachment;filename=\"" + templateFile + "\"");
				//打开Excel

				ExcelBuilder excelBuilder = new ExcelBuilder(templateExcelFile);
				excelBuilder.setParameters(request.getParameterMap());
				OutputStream os = response.getOutputStream(); 
				excelBuilder.getExcelFile(os);
			}
			else{//html
				
				// The ".htm" file comes from an earlier save or ExcelParser run; if it is absent,
				// the resulting exception message is returned.
				FileInputStream fin = new FileInputStream(templateExcelFile + ".htm");
				try {
					byte[] b = new byte[1024];
					int len = fin.read(b);
					while(len>0){
						response.getOutputStream().write(b,0,len);
						len = fin.read(b);
					}
				} finally { fin.close(); }
			}
			
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Some exceptions carry no message, so toString gives at least the class name.
			String message = ex.getMessage()==null ? ex.toString() : ex.getMessage();
			response.getOutputStream().write(HtmlUtils.htmlEscape(message, "GBK").getBytes());
		}	
		
		System.out.println("useed time : " + (System.currentTimeMillis()-t));
	}

	/**
	 * 初始化模板目录、数据库连接和公式计算库
	 */
	public void init(ServletConfig config) throws ServletException {
		// The directory is resolved once, and a DBHelper is created and FormulaCalc loaded here,
		// so the first request does not pay for them.
		ReportFilePath = getTempleteDir();
		new DBHelper(null);
		FormulaCalc.getInstance();
		System.out.println("init ReportBuilder Servlet ok.");

	}
}
