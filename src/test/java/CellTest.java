/*
 * Checks that the three Apache POI workbook types, HSSF, XSSF and streaming SXSSF, agree on how a
 * freshly created cell behaves. Each test builds one cell at row 0, column 0 of a sheet named
 * "test" in a new workbook of each type, then runs the same assertions over all three.
 */
import junit.framework.TestCase;
import junit.textui.TestRunner;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CellTest extends TestCase
{
	public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public static void main(String[] args) 
    {
	TestRunner.run(CellTest.class);
    }

    public void testCreateCell() {
	// Index 0 is the HSSF cell, 1 the XSSF cell and 2 the SXSSF cell, and the "i=" message in each
	// assertion uses this index.
	Cell[] aCells = new Cell[] {
	    (new HSSFWorkbook())
		.createSheet("test").createRow(0).createCell(0),
	    (new XSSFWorkbook())
		.createSheet("test").createRow(0).createCell(0),
	    (new SXSSFWorkbook())
		.createSheet("test").createRow(0).createCell(0)
	    };
	for (int t=0; t<aCells.length; t++) {
	    // A new cell must report the blank type before anything is written to it.
	    assertEquals("i="+t, Cell.CELL_TYPE_BLANK, aCells[t].getCellType());
	}
    }
    public void testSetCellType() {
	Cell[] aCells = new Cell[] {
	    (new HSSFWorkbook())
		.createSheet("test").createRow(0).createCell(0),
	    (new XSSFWorkbook())
		.createSheet("test").createRow(0).createCell(0),
	    (new SXSSFWorkbook())
		.createSheet("test").createRow(0).createCell(0)
	    };
	for (int t=0; t<aCells.length; t++) {
	    // Switching the type of a blank cell to string must take effect at once in every
	    // implementation.
	    aCells[t].setCellType(Cell.CELL_TYPE_STRING);
	    assertEquals("i="+t, Cell.CELL_TYPE_STRING, aCells[t].getCellType());
	}
    }
    public void testStringCellValue() {
	Cell[] aCells = new Cell[] {
	    (new HSSFWorkbook())
		.createSheet("test").createRow(0).createCell(0),
	    (new XSSFWorkbook())
		.createSheet("test").createRow(0).createCell(0),
	    (new SXSSFWorkbook())
		.createSheet("test").createRow(0).createCell(0)
	    };
	for (int t=0; t<aCells.length; t++) {
	    aCells[t].setCellType(Cell.CELL_TYPE_STRING);
	    // A blank cell turned into a string cell must read back as the empty string, not null, and
	    // keep the string type afterwards.
	    assertEquals("i="+t, "", aCells[t].getStringCellValue());
	    assertEquals("i="+t, Cell.CELL_TYPE_STRING, aCells[t].getCellType());
	}
    }


}
