/*
 * Wraps the native ExcelRpt library behind a lazily created singleton: the constructor loads the
 * library once, init gives it the report and log directories, and build produces a report from a
 * template path and a "name=value&..." parameter string, returning a status string.
 */
package selnebex.excelrpt;

import org.apache.log4j.Logger;

public class ExcelRptEngine {

	 private static ExcelRptEngine ins = null; 
   	 private static Logger logger = Logger.getLogger(ExcelRptEngine.class);
   	 
   	public native String init(String excelRptFilePath ,String excelLogFilePath);
   	
	public native String build(String excelTmpFileName ,String params);
	
	public static ExcelRptEngine getInstance()
	{
	   	if(ins == null)
	   	   ins = new ExcelRptEngine();
		return ins;
	}

   	private ExcelRptEngine()
	{
	   	try{
		    System.loadLibrary("ExcelRpt");
	   	}catch(Exception e){
	   		e.printStackTrace();
	   	}
	   	logger.info("init Loaded ExcelRpt Jni library ok.");
	}
	
	public static void main(String args[]){
		// Times library loading first, then the first build call.
		long t = System.currentTimeMillis();
		ExcelRptEngine engine = ExcelRptEngine.getInstance();	
		System.out.println("Use time : " + (System.currentTimeMillis()-t));
		String rst = engine.build("C:\\ExcelRpt\\全省同业首屏幕_Test.xls"
				,"rq=2007/03/01");
		System.out.println("Result:" + rst);
		System.out.println("Use time : " + (System.currentTimeMillis()-t));
	}
	  
}
