/*
 * Named-range names and prefixes that ExcelBuilder and ExcelParser use to find the record area,
 * SQL ranges and parameter cells in a template.
 */
package selnebex.jexcelapi;

public class ReportTag {

	//print
	
	public static String REPORT_PrintArea = "Print_Area";
	public static String RptTag_Header = "Print_Titles";
	public static String RptTag_Record = "Print_Record";
	public static String RptTag_footer = "Print_Footer";
	
	
	//sql
	public static String RptTag_SQL = "Rpt_SQL_";
	public static String RptTag_Param = "Rpt_Parameter_";
	
}
