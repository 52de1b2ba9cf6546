/*
 * Serves Excel report templates and the HTML reports built from them over HTTP. Setup derives the
 * template, report and log directories from the deployed class location or Config.cfg and hands
 * the last two to the native engine. doPost picks an action from _a to save, list or download
 * templates, stream a cached report as an Excel attachment (optionally rescaled by ChangeNumUnit),
 * or build the report through ExcelRptEngine when it is missing or recalculation is asked for.
 * Cached report names combine the template name with the request parameters, so the same
 * parameters reuse the same file.
 */
package selnebex.excelrpt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.util.HtmlUtils;

public class ExcelRptServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
   	private static Logger logger = Logger.getLogger(ExcelRptServlet.class.getName());
	
	public String excelTmpFilePath;//Excel模板文件路径
    public String excelRptFilePath;//报表文件缓存文件路径
    public String excelLogFilePath;//日志文件路径
    /**
     * When both tag and tip are set, doPost takes the user from the session attribute named by the
     * tag and answers with the tip if it is absent.
     */
    public String accessCheckTag = null;
    public String accessCheckTip = null;
    
    public void init(){
    	URL url = ExcelRptServlet.class.getResource("");
    	logger.info("对象目录: " + url.toString());
    	// Keeps the URL part before WEB-INF, the web application root, then strips the scheme to
    	// get a file path; e.g. "file:/app/WEB-INF/classes/..." gives "/app/".
    	String dir = url.toString().split("WEB-INF")[0];
    	if (dir.startsWith("file:/")){
    		dir = dir.substring("file:".length());
    	}else if (dir.startsWith("jar:file:/")){
    		dir = dir.substring("jar:file:".length());
    	}
    	excelTmpFilePath = dir + "ExcelRpt/tmp"; 
    	excelRptFilePath = dir + "ExcelRpt/rpt"; 
    	excelLogFilePath = dir + "ExcelRpt/log"; 
    	
    	File file = new File(dir + "ExcelRpt/Config.cfg");
    	
		if (file.exists()) {
			Properties prop = new Properties();
			FileInputStream fis = null;
			try {    
				fis = new FileInputStream(file);
				prop.load(fis);
				String value;
				value = prop.getProperty("TmpFilePath");
				// Each setting replaces its default only when present and non-empty.
				if (value!=null && !"".endsWith(value)) excelTmpFilePath = value;
				value = prop.getProperty("RptFilePath");
				if (value!=null && !"".endsWith(value)) excelRptFilePath = value;
				value = prop.getProperty("LogFilePath");
				if (value!=null && !"".endsWith(value)) excelLogFilePath = value;				
				value = prop.getProperty("AccessCheckTag");
				if (value!=null && !"".endsWith(value)){
					accessCheckTag = value;
					logger.info("访问检查：" + accessCheckTag);
				}
				value = prop.getProperty("AccessCheckTip");
				if (value!=null && !"".endsWith(value)){
					// Properties.load reads the file as ISO-8859-1, so the tip's bytes are
					// reinterpreted as GBK to recover Chinese text.
					accessCheckTip = new String(value.getBytes("ISO-8859-1"), "GBK");
					logger.info("违例提示：" + accessCheckTip);
				}
			} catch (FileNotFoundException e) {
				logger.error("Config.cfg文件没有发现！");
			}catch(Exception e){
				logger.error("读取Config.cfg文件发生错误！");
			}
			try { if (fis!=null) fis.close(); } catch(Exception ex){}
 		}
    	
    	logger.info("模板路径：" + excelTmpFilePath);
    	logger.info("报表路径：" + excelRptFilePath);
    	logger.info("日志路径：" + excelLogFilePath);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	doPost(request,response);
	}

	/**
     * 构造报表名
     * @param excelFileName 模板名
     * @param paramUrl "参数1=值1&参数2=值2"
     * @return 报表名
     */
    private String getReportFileName(String excelFileName,String paramUrl){
    	// Strips characters not allowed in file names and turns the parameters into a suffix; e.g.
    	// template "a.xls" with "area=01&type=A/B" gives "<report dir>/a&area=01&type=AB.htm".
    	String url = paramUrl.replaceAll("/|\\\\|:|\\*|\\?|\"|<|>|\\||\\[|]","");
    	if (!"".equals(url)) url = "&"+url;
		return excelRptFilePath+"/"+excelFileName.replaceAll(".xls",url+".htm");
    }
    
    private String getDateTime(){
    	return new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
    }

    /**
     * parameters:
     * _t : template Excel File Name excelFileName
     * _a : action 
     *    - list : List all template name.
     *    - save: save template
     *    - download: return template data
     *    - xls : return Excel Report File.
     *    - calc : recalculate report.
     *    - other : return Report Object Content.
     *  _unitName 单位名称
     *  _unitScale 单位的数值相对基础单位的倍率
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	response.setContentType("text/html;charset=GBK");
    	
    	String userid = request.getParameter("_USERID");
    	if (accessCheckTag!=null && accessCheckTip!=null){//需要权限控制
    		// With access control on, the _USERID parameter is ignored and the session attribute
    		// decides.
    		userid = (String) request.getSession().getAttribute(accessCheckTag);
    		if (userid==null){
    			response.getWriter().print(accessCheckTip);
    			return;
    		}
    	}
    	
		try {
			String excelFileName = request.getParameter("_t");
			if (excelFileName==null) excelFileName ="";
			// The name is re-decoded from its ISO-8859-1 bytes with the platform default charset
			// and lowercased; any ".." is rejected as if the file were missing.
			excelFileName = new String(excelFileName.getBytes("ISO8859-1"));
			excelFileName = excelFileName.toLowerCase();
			//模板名不允许跳出模板目录
			if (excelFileName.indexOf("..")>=0) throw new Exception("未发现文件[" +excelFileName+ "]");
		    
			String action = request.getParameter("_a");
		    if (action==null) action ="";
		    
		    String paramUrl = "";
		    Enumeration paramNames = request.getParameterNames();
		    while (paramNames.hasMoreElements()){
		        String name=(String)paramNames.nextElement();
		        // Parameters starting with '_' control the servlet and are left out of the report
		        // parameters, which also form the cache file name; e.g. a=1 and b=2 give
		        // "a=1&b=2".
		        if (name.startsWith("_")) continue;
		        String value=request.getParameter(name);
		        value = new String(value.getBytes("ISO8859-1"),"GBK");
		        paramUrl+="&"+name+"="+value;
		    }
		    if (paramUrl.length()>0) paramUrl = paramUrl.substring(1);
		    
		    if ("save".equalsIgnoreCase(action)){
		    	logger.info("更新文件:" + excelFileName);
		    }else if ("list".equalsIgnoreCase(action)){
		    	logger.info("下载列表");
		    }else if ("download".equalsIgnoreCase(action)){
		    	logger.info("下载文件:" + excelFileName);
		    }else{
			    logger.info("报表名称:"+excelFileName+";报表参数:"+paramUrl);
		    }
		    
	    	String excelFileFullName = excelTmpFilePath+"/"+excelFileName;
	    	//补全模板扩展名并检查模板是否存在
		    if ("".equals(action) || "calc".equals(action) || "xls".equals(action)){
		    	if (!excelFileName.endsWith(".xls")){
		    		excelFileName+=".xls";
		    		excelFileFullName+=".xls";
		    	}
			    File file = new File(excelFileFullName);
				if (!file.exists()) throw new Exception("未发现文件[" +excelFileFullName+ "]");
		    }
		    
		    
		    //保存模板
		    if ("save".equalsIgnoreCase(action)){
		    	//只保存Excel模板
		    	if (!excelFileFullName.endsWith(".xls")) excelFileFullName+=".xls";
		    	//保存模板之前，首先备份
		    	File file = new File(excelFileFullName);
				// An existing template is renamed with a timestamp suffix, e.g.
				// "a.xls.<yyyyMMddHHmmss>.bak", before the request body is written in its place.
				if (file.exists()) //文件存在则备份
					file.renameTo(new File (excelFileFullName+"."+this.getDateTime()+".bak"));
		    	
				InputStream sis = request.getInputStream();
				FileOutputStream fos = new FileOutputStream(excelFileFullName);
				try {
					byte[] bytes = new byte[1024];
					int len = 0;
					while((len=sis.read(bytes))>0) fos.write(bytes,0,len);
					fos.flush();
				} finally { fos.close(); }
				response.getOutputStream().write("ok".getBytes());
				response.getOutputStream().flush();
				return;
		    }
		    
		    //返回模板清单
		    if ("list".equalsIgnoreCase(action)){
		    	// The parent of "<path>*.xls" is the template directory when _t names no
		    	// subdirectory; each .xls name is returned without its extension, one per line.
		    	File file = new File( excelFileFullName + "*.xls" );
		    	file = file.getParentFile();
		    	File[] files = file.listFiles();
		    	StringBuffer sb = new StringBuffer();
		    	for (int i=0;i<files.length;i++){
		    		String fileName = files[i].getName();
		    		if (fileName.endsWith(".xls")){
		    			sb.append(fileName.split(".xls")[0]+"\r\n");
		    		}
		    	}
		    	response.getOutputStream().write(sb.toString().getBytes());
				response.getOutputStream().flush();
				return;
		    }
		    
		    //下载模板
		    if ("download".equalsIgnoreCase(action)){
		    	File file = new File(excelFileFullName);
		    	// A missing template yields an escaped message in the body rather than an error
		    	// status.
		    	if (file.exists()){
					FileInputStream fis = new FileInputStream(excelFileFullName);
					try {
						byte[] bytes = new byte[1024];
						int len = 0;
						while((len=fis.read(bytes))>0){
							response.getOutputStream().write(bytes,0,len);
						}
					} finally { fis.close(); }
		    	}else{
		    		response.getOutputStream().write(HtmlUtils.htmlEscape("未发现文件[" +excelFileFullName+ "]", "GBK").getBytes());
		    	}
				response.getOutputStream().flush();
				return;
		    }
		    
		    //返回Excel 格式
		    if ("xls".equalsIgnoreCase(action)){
			    String reportFileFullName = this.getReportFileName(excelFileName,paramUrl);
			    File file = new File(reportFileFullName);
			    // For xls the report must already be cached; if not, the response is left empty.
			    if (!file.exists()) return;
			    // reset drops the earlier HTML content type so the Excel type and attachment
			    // header apply.
			    response.reset();
			    response.setContentType("application/vnd.ms-excel");
			    // Header values go out as ISO-8859-1, so the GBK bytes of the name are packed one
			    // byte per char.
			    excelFileName = new String(excelFileName.getBytes("GBK"),"ISO8859-1");
			    response.setHeader("Content-Disposition", "attachment;filename=\"" + excelFileName + "\"");
			    
			    String unitScale = request.getParameter("_unitScale");
			    String unitName = request.getParameter("_unitName");
				// Both _unitScale and _unitName are needed to rescale; e.g. scale 0.0001
				// multiplies each decimal cell value by 0.0001.
				if (unitScale!=null && unitName!=null){
					unitName = new String(unitName.getBytes("ISO8859-1"),"GBK");
					logger.info("改变单位为:" + unitName + ";结果=原始数X" + unitScale);
					double dUnitScale= Double.valueOf(unitScale);
					ChangeNumUnit.getInstance().changeUnit(reportFileFullName,unitName,dUnitScale,response.getOutputStream());
			    }else{
				    writeFile2OutStream(reportFileFullName,response.getOutputStream());
			    }
				return;
		    }
		    
			String rst = "ok";
		    
		    String reportFileFullName = this.getReportFileName(excelFileName,paramUrl);
		    
		    //判断是否重新计算报表
			File file = new File(reportFileFullName);
			// The native build runs only with report parameters, and then only when no cached
			// report exists or calc is requested; otherwise rst stays "ok" and any cached file is
			// served.
			if ((!file.exists() || "calc".equalsIgnoreCase(action)) && !"".equals(paramUrl)){
				long start = System.currentTimeMillis();
			    rst = ExcelRptEngine.getInstance().build(excelFileFullName,paramUrl);
			    logger.info("生成耗时:" + (System.currentTimeMillis()-start) + ";报表名称:" + reportFileFullName.substring(reportFileFullName.lastIndexOf("/")+1));
			}
			
			//返回是否成功
			if (rst.equalsIgnoreCase("ok")){
		    	//返回报表结果
		    	file = new File(reportFileFullName);
				if (file.exists()){
				    writeFile2OutStream(reportFileFullName,response.getOutputStream());
				    return;
				}
				// A reported success without the expected file becomes an error message.
				rst = "报表结果未发现,生成报表发生错误.";
			}
			response.getOutputStream().write(rst.getBytes());
			return;
			
		}
		catch (Exception ex)
		{
			String message = ex.getMessage()==null ? ex.toString() : ex.getMessage();
			// Errors whose message mentions "socket write error" end the request without writing
			// anything.
			if (message.indexOf("socket write error")>=0) return;
			ex.printStackTrace();
			response.getOutputStream().write(HtmlUtils.htmlEscape(message, "GBK").getBytes());
		}
    }
    
    /**
     * Copies the file to the stream in 1 KB chunks until read returns a non-positive count; the
     * stream is left open for the caller.
     */
    private void writeFile2OutStream(String fileFullName, OutputStream os) throws Exception{
    	//返回报表结果
		FileInputStream fin = new FileInputStream(fileFullName);
		try {
			byte[] buffer = new byte[1024];
			int len = fin.read(buffer);
			while (len > 0) {
				os.write(buffer, 0, len);
				len = fin.read(buffer);
			}
		} finally { fin.close(); }
    }
    
    //InitMethod实现
    public void init(ServletConfig config) throws ServletException {
    	// Paths must be resolved before the native engine is initialized with the report and log
    	// directories.
    	this.init();
    	//JNI初始化
		ExcelRptEngine.getInstance().init(excelRptFilePath, excelLogFilePath);
		logger.info("init ReportBuilder Servlet ok.");
	}
}
