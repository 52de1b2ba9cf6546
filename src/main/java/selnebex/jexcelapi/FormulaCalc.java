/*
 * Lazily creates one shared instance, which loads a native library on first use and exposes its
 * native calc method. ExcelBuilder calls calc with a written workbook file path to recalculate its
 * formulas; the returned string is not used there.
 */
package selnebex.jexcelapi;

public class FormulaCalc {
  
  
  //单件模式
  private static FormulaCalc ins;

  
  
  public static FormulaCalc getInstance(){
	  if (ins==null){
		  ins=new FormulaCalc();
	  }
	  return ins;
  }
  
  /**
   * Runs only when getInstance finds no instance, so the library is loaded once per class loader.
   */
  private FormulaCalc() {
	  try {
		  // 本地库须位于 java.library.path 指定的路径中
		  System.loadLibrary("ExcelRptJni");
	  }
	  catch(Exception e){
		  e.printStackTrace();
	  }
	  System.out.println("init Loaded ExcelRpt JNI library ok.");
  }
  
  //参数filename：Excel绝对文件名
  public native String calc(String fileName);
  
  public static void main(String[] args) {
	  long t = System.currentTimeMillis();
	  FormulaCalc fc = FormulaCalc.getInstance();
	  System.out.println("Use time : " + (System.currentTimeMillis()-t));
	  String rst = fc.calc("D:/lab/ExcelRpt/WebApp/web-inf/template/test.xls.xls");
	  System.out.println("Result:" + rst);
	  System.out.println("Use time : " + (System.currentTimeMillis()-t));
  }
}
