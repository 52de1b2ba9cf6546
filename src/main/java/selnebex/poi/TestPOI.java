/*
 * Loads an .xls workbook into memory when constructed, then reads and writes cells on its first
 * sheet by A1-style references such as "B4". Setting a number creates the row and cell if they are
 * absent, then saves the whole workbook back to the file it came from, so every write rewrites the
 * file. Formula cells are evaluated on demand. This lets a caller feed inputs and read back a
 * computed result, as main does.
 */
package selnebex.poi;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class TestPOI
{
	private InputStream is;
	private POIFSFileSystem fs;
	private HSSFWorkbook wb;
	private HSSFSheet sheet;
	/**
	 * Path read once at construction and used as the target of every save.
	 */
	private String sFileOpen;

	public TestPOI(String fileName)
	{
		sFileOpen = fileName;
		openFile();
	}

	/**
	 * CellReference gives zero-based coordinates: "B4" is row 3, column 1.
	 */
	public void setNumValue(String sCellRef, Integer value)
	{
		sheet = wb.getSheetAt(0);
		CellReference cellReference = new CellReference(sCellRef);
		HSSFRow row = sheet.getRow(cellReference.getRow());
		// A row or cell that was never written does not exist in the sheet, so it is created
		// before its value is set.
		if (row == null)
		{
			row = sheet.createRow(cellReference.getRow());
		}
		HSSFCell cell = row.getCell(cellReference.getCol());
		
		if (cell == null)
		{
			cell = row.createCell(cellReference.getCol());
		}
		cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
		cell.setCellValue(value.doubleValue());
		// The file is saved after each call, so n calls rewrite the file n times.
		writeFile();
	}

	/**
	 * Expects the row to exist; an absent cell in that row reads as 0.
	 */
	public double getNumValue(String sCellRef)
	{
		sheet = wb.getSheetAt(0);
		CellReference cellReference = new CellReference(sCellRef);
		HSSFRow row = sheet.getRow(cellReference.getRow());
		HSSFCell cell = row.getCell(cellReference.getCol());
		if (cell != null)
		{
			return cell.getNumericCellValue();
		} else
		{
			return 0;
		}
	}

	public double getFormulaValue(String sCellRef) throws RuntimeException
	{
		sheet = wb.getSheetAt(0);
		HSSFFormulaEvaluator evaluator = new HSSFFormulaEvaluator(sheet, wb);
		CellReference cellReference = new CellReference(sCellRef);
		String formula = "no formula";
		try
		{
			HSSFRow row = sheet.getRow(cellReference.getRow());
			HSSFCell cell = row.getCell(cellReference.getCol());
			if ((cell != null) && (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA))
			{
				formula = cell.getCellFormula();
				// The evaluator is given the row that contains the cell before it evaluates that
				// cell.
				evaluator.setCurrentRow(row);
				HSSFFormulaEvaluator.CellValue actualValue = evaluator.evaluate(cell);
				// A formula that yields text, a boolean or an error reads as 0.
				if (actualValue.getCellType() != HSSFCell.CELL_TYPE_NUMERIC)
				{
					return 0;
				} else
				{
					return actualValue.getNumberValue();
				}
			} else
			{
				throw new RuntimeException("CELL[" + cellReference.getRow() + "," + cellReference.getCol()
						+ "]: " + sCellRef + " Cell is null or is not a formula");
			}
		} catch (RuntimeException re)
		{
			// Any failure, including the one thrown just above, is rethrown with the cell, its
			// zero-based coordinates and the formula text, e.g. "CELL[5,1]: B6  formula: ...".
			throw new RuntimeException("CELL[" + cellReference.getRow() + "," + cellReference.getCol() + "]: "
					+ sCellRef + "  formula: " + formula + re.getMessage() + " " + re + " ", re);
		}
	}

	private void openFile()
	{
		try
		{
			is = new FileInputStream(sFileOpen);
			fs = new POIFSFileSystem(is);
			wb = new HSSFWorkbook(fs);
			// The stream is closed once the workbook is built, so the file is not held open and
			// writeFile can overwrite it.
			is.close();
		} catch (IOException e)
		{
			throw new RuntimeException("open " + sFileOpen + " error: " + e.getMessage(), e);
		}
	}

	private void writeFile()
	{
		FileOutputStream fileOut;
		try
		{
			fileOut = new FileOutputStream(sFileOpen);
			try
			{
				wb.write(fileOut);
			} finally
			{
				// The stream is closed even when writing fails.
				fileOut.close();
			}
		} catch (IOException e)
		{
			throw new RuntimeException("write " + sFileOpen + " error: " + e.getMessage(), e);
		}
	}

	public static void main(String[] argh)
	{
		TestPOI exl = new TestPOI("c:/temp/testone.xls");
		exl.setNumValue("B4", new Integer(-21));
		exl.setNumValue("B5", new Integer(21));
		System.out.println("try to get the result");
		double exlResult = exl.getFormulaValue("B6");
		System.out.println("result:" + exlResult);
	}
}
