/*
 * Rewrites a saved HTML report so its numbers appear in another unit: changeUnit reads the file,
 * parses it with htmlparser, and the inner visitor edits table cells, splicing each edited cell
 * back into the raw text held in rstString. The visitor reads unitName and unitScale from the
 * enclosing instance, so these fields and rstString are set at the start of each changeUnit call
 * and overwritten by the next one. The result goes to the given stream, or to a sibling file
 * ending in ".xls" when no stream is passed.
 */
package selnebex.excelrpt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;

import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.visitors.NodeVisitor;

/**
 * 改变报表的数字单位
 */
public class ChangeNumUnit {
	
	private static ChangeNumUnit instance = null;
	/**
	 * Raw file text that the visitor patches by string replacement; its final value is what gets
	 * written out.
	 */
	private String rstString = "";
	private String unitName = "";
	private double unitScale = 1;
	
	private ChangeNumUnit() throws Exception{
	}
	
	public static ChangeNumUnit getInstance() throws Exception{
		if (instance == null) instance = new ChangeNumUnit();
		return instance;
	}
	
	public void changeUnit(String fileName,String unitName,double unitScale,OutputStream os) throws Exception{
		this.unitName = unitName;
		this.unitScale = unitScale;
		StringBuffer content = new StringBuffer();
		StringBuffer contentOld = new StringBuffer();
		FileInputStream fis = new FileInputStream(fileName);
		BufferedReader in = new BufferedReader(new InputStreamReader(fis));
		String line = null;
		while((line=in.readLine())!=null) {
			line += "\r\n"; //加上换行符
			contentOld.append(line);
			// Lines beginning with "<!" are kept in the output text but are not handed to the
			// parser.
			if (!line.trim().startsWith("<!")){
				content.append(line);
			}
		}//读取输入流完毕
		fis.close();
		rstString = contentOld.toString();
		Parser parser = Parser.createParser(content.toString(),"gbk");
		NodeVisitor visitor = new MyVisitor();
	    parser.visitAllNodesWith(visitor);
	    if (os==null){
	    	FileOutputStream fos = new FileOutputStream(fileName + ".xls");
		    fos.write(rstString.getBytes());  
		    fos.close();
	    }else{
	    	os.write(rstString.getBytes());  
	    }
	}
	
	public static void main(String[] args) throws Exception {
		ChangeNumUnit cnu = new ChangeNumUnit();
		cnu.changeUnit("c:\\ExcelRpt\\NumUnit.htm","万元", 100, null);
	}
	
	/**
	 * 基本访问器
	 */
	class MyVisitor extends NodeVisitor {
	    //数值格式：不要科学计数法 
	    private DecimalFormat df = new DecimalFormat("####################.##################");
		public MyVisitor(){
	    }

	    //访问 tag
	    public void visitTag(Tag tag) {
	    	if (tag instanceof TableColumn){
	    		String oldTD = tag.toHtml();
	    		String oldText = tag.toPlainTextString().trim();
	    		if (oldText.startsWith("单位")){
            		// The greedy pattern swaps everything between the first '>' and the last '<'
            		// on one line, so "<td class=x>单位：元</td>" becomes "<td class=x>单位：万元</td>" for
            		// unit name 万元; every identical copy of the cell text is replaced.
            		String newTD = tag.toHtml().replaceAll(">.*<", ">单位："+unitName+"<");
    				rstString = rstString.replace(oldTD, newTD); 
    				return;
            	}
	    		if (oldTD.indexOf('%')>=0) return;
	    		String strValue = tag.getAttribute("x:num");
		    	if (strValue==null || "".equals(strValue)) return;
		    	// Values with no decimal point, such as "12", are left unscaled, as are cells
		    	// whose HTML contains '%'.
		    	if (strValue.indexOf('.')==-1) return;
		    	double doubleValue = 0;
			    try{
		    		doubleValue = Double.valueOf(strValue);
			    }catch(NumberFormatException e){
			    	return;
			    }
		    	// With scale 100, x:num="12.5" is written as "1250": the pattern prints plain
		    	// digits with no exponent and drops a zero fraction.
		    	tag.setAttribute("x:num",df.format(doubleValue*unitScale));
		    	// Every occurrence of identical cell HTML in the raw text is replaced, not only
		    	// this one.
		    	rstString = rstString.replace(oldTD, tag.toHtml()); 
	    	}
		}

	    //访问 文本
	    public void visitStringNode(Text string) {
		}
	}
	
}
