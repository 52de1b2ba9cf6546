package selnebex;

import java.io.ByteArrayOutputStream;

import jxl.Workbook;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableCellFeatures;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** Report templates written with jxl, named and commented as ExcelBuilder reads them. */
public class Templates {

    /**
     * Sheet Report: A1 the unit, B2 the total of the rows, C2 their count, D2 the total as #,##0,
     * A3 the parameter r;
     * sheet Data: the orders of region r (ID as text, TOTALPRICE as number).
     */
    public static byte[] ordersOfRegion() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        WritableWorkbook wb = Workbook.createWorkbook(bos);
        WritableSheet report = wb.createSheet("Report", 0);
        WritableSheet data = wb.createSheet("Data", 1);
        report.addCell(new Label(0, 0, "单位：元"));
        report.addCell(new Label(0, 1, "合计"));
        report.addCell(new Formula(1, 1, "SUM(Data!B2,Data!B3,Data!B4)"));
        report.addCell(new Formula(2, 1, "COUNT(Data!B2,Data!B3,Data!B4)"));
        report.addCell(new Formula(3, 1, "B2", new WritableCellFormat(new NumberFormat("#,##0"))));
        report.addCell(commented(new Label(0, 2, "r"), "地区${r}"));
        data.addCell(commented(new Label(0, 0, "ID"),
                "select ID, TOTALPRICE from SS_ORDERS where REGION='${r}' order by ID"));
        data.addCell(new jxl.write.Number(1, 1, 0));
        wb.addNameArea("Rpt_SQL_Data", data, 0, 0, 0, 0);
        wb.addNameArea("Rpt_Parameter_1", report, 0, 2, 0, 2);
        wb.addNameArea("Print_Record", report, 1, 1, 3, 1);
        wb.addNameArea("Print_Area", report, 0, 0, 3, 2);
        wb.write();
        wb.close();
        return bos.toByteArray();
    }

    private static Label commented(Label cell, String comment) {
        WritableCellFeatures features = new WritableCellFeatures();
        features.setComment(comment);
        cell.setCellFeatures(features);
        return cell;
    }
}
