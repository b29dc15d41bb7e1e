/*
 * Turns a laid-out report grid into an Excel workbook and writes it to the file named by the
 * writeToFile attribute. onTreeStart picks a legacy or OOXML workbook by file extension, and
 * beginRow and beginCell buffer each table's cells in chunkRows. endTable then creates the rows,
 * fills the cells, and adds images, hyperlinks, named cells and merged regions, reusing cached
 * cell styles and fonts. onTreeEnd writes the whole workbook once. With mergePages, tables flow
 * one after another across sheets, and rowOffset together with three rotating sheet slots maps a
 * table row to a sheet and a row inside it.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.AbstractTextBox;
import com.torberex.pxml.layoutnode.DecimalFormatBox;
import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.layoutnode.NumberFormatBox;
import com.torberex.pxml.layoutnode.WordBox;
import com.torberex.pxml.layoutnode.WordWrapBox;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CantHappenException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.Attributes;

public class XLSWriterStyleSheet extends GridWriterStyleSheet {
	public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor";
	/**
	 * Rows a sheet may hold before sheetForRow and rowInSheet move on to the next sheet;
	 * onTreeStart lowers it to 65536 for .xls files.
	 */
	int maxRowsPerSheet = Integer.MAX_VALUE;
	String fileName;
	boolean mergeCells = true;
	boolean mergePages = false;
	boolean useSXSSF = true;
	Workbook workbook;
	/**
	 * Three rotating sheet slots indexed by sheetForRow, so rows of one table can fall on the
	 * current sheet and the next one.
	 */
	Sheet[] sheets = new Sheet[3];
	/**
	 * Maps a BaseCellStyle key to its created CellStyle; createSheet replaces it, so styles are
	 * shared only within one sheet.
	 */
	HashMap styleCache;
	/**
	 * Pictures placed on the current sheet; endTable resizes them after all cells exist, and
	 * createSheet starts a new list.
	 */
	Vector pictures;
	Drawing drawing = null; // XXX there is a one-to-one relationship between Sheet and Drawing
	Sheet drawingSheet = null;
	/**
	 * Number of rows written by earlier tables; endTable adds each table's row count so merged
	 * pages keep counting from where the last table ended.
	 */
	int rowOffset = 0;
	int sheetCounter = 1;
	/**
	 * One Vector of GridCell per row of the table being built; filled by beginRow and beginCell
	 * and emptied in endTable and onTreeEnd.
	 */
	Vector chunkRows = new Vector();

	/**
	 * TOP_RIGHT marks number cells, whose value goes in the last column of the span; those cells
	 * are never merged but padded with filler cells instead.
	 */
	static enum Alignment {
		TOP_LEFT, TOP_RIGHT
	}

	/**
	 * Chooses the extra width factor applied in widenColumn.
	 */
	static enum CellKind {
		IMAGE, NUMBER, TEXT
	}

	public XLSWriterStyleSheet(StyleSheet sp) {
		super(sp);
	}

	@Override
	int getMaxAdjacentEmptyRows() {
		return 0; // XXX no spacing rows for XLS
	}

	@Override
	int getMaxAdjacentEmptyCols() {
		return 0; // XXX no spacing columns for XLS
	}

	@Override
	boolean isRemoveWhitespace() {
		return true; // XXX no spacing columns/rows for XLS
	}

	@Override
	boolean isIgnoreColumnAlignment() {
		return true; // XXX no alignment in XLS
	}

	@Override
	boolean isIgnoreRowAlignment() {
		return true; // XXX no alignment in XLS
	}

	@Override
	public void onTreeStart(LayoutTreeRoot root) {
		super.onTreeStart(root);

		// fileName must already be set by init, because the extension below decides the workbook
		// type.
		AttributeHelper.throwRequiredAttributeIfMissing(this.getClass().getName(), "writeToFile", fileName);

		if (fileName.endsWith(".xlsx")) {
			POIXMLProperties.CoreProperties cp = null;
			if (useSXSSF) {
				// A window of -1 keeps every row in memory until endTable calls flushRows, so rows
				// can still be looked up while merging cells.
				SXSSFWorkbook w = new SXSSFWorkbook(-1); // no automatic flushing,
														// rows are flushed explicitly
														// at the end of each table
				workbook = w;
				cp = w.getXSSFWorkbook().getProperties().getCoreProperties();
			} else {
				XSSFWorkbook w = new XSSFWorkbook();
				workbook = w;
				cp = w.getProperties().getCoreProperties();
			}
			cp.setTitle(root.getTitle());
			cp.setCreator(root.getAuthor());
			cp.setSubjectProperty(root.getSubject());
			cp.setKeywords(root.getKeywords());
		} else {
			// Any name not ending in .xlsx produces a legacy workbook, whose sheets are capped at
			// 65536 rows.
			maxRowsPerSheet = 65536;

			HSSFWorkbook w = new HSSFWorkbook();
			workbook = w;

			// The summary properties have to be created before getSummaryInformation can return an
			// object to fill.
			w.createInformationProperties();

			SummaryInformation si = w.getSummaryInformation();

			si.setTitle(root.getTitle());
			si.setAuthor(root.getAuthor());
			si.setSubject(root.getSubject());
			si.setKeywords(root.getKeywords());
		}
	}

	@Override
	public void onTreeEnd(LayoutTreeRoot root) {
		// The workbook is written only once, after every table has been ended, so all sheets reach
		// the file together.
		super.onTreeEnd(root);

		try {
			FileOutputStream fOut = new FileOutputStream(this.fileName);
			workbook.write(fOut);
			fOut.close();
		} catch (IOException e) {
			// sneakyThrow lets the AttributeException leave this method even though the override
			// declares no checked exceptions.
			throw sneakyThrow(new AttributeException(this.getClass().getName(), "writeToFile",
					Res.getCodedMessageWithArgs(33143,
												"stylesheet",
												"XLSWriterStyleSheet.eventNoMorePages",
												"IOException writing to file \"{0}\". msg=\"{1}\"",
												new Object[] {fileName, e.getMessage()}),
					e));
		} finally {
			// Runs even when writing fails, so the temporary files of a streaming workbook are
			// always deleted.
			if (workbook instanceof SXSSFWorkbook) {
				((SXSSFWorkbook) workbook).dispose();
			}
		}
		chunkRows.clear();

		if (logger.isInfoEnabled()) {
			getStyleSheetPipe().logStatistics(root.size(), useSXSSF ? "XLSX" : "XLS");
		}
	}

	@Override
	protected void beginRow(int row) {
		super.beginRow(row);
		chunkRows.add(new Vector());
	}

	@Override
	protected void beginCell(int row, int col, int rowspan, int colspan, GridItem item) {
		super.beginCell(row, col, rowspan, colspan, item);

		((Vector) chunkRows.lastElement()).add(new GridCell(row, col, rowspan, colspan, item));
	}

	/**
	 * Checks a buffered cell against the whole current table and only prints to standard error,
	 * never throwing. It reports gi if it appears more than once, and any other cell whose
	 * top-left corner falls inside gi's span, with both ends inclusive.
	 */
	protected void checkOverlaps(GridCell gi) {
		int count = 0;
		final int rowCount = chunkRows.size();
		for (int r = 0; r < rowCount; r++) {
			final Vector row = (Vector) chunkRows.elementAt(r);
			final int colCount = row.size();
			for (int c = 0; c < colCount; c++) {
				final GridCell col = (GridCell) row.elementAt(c);
				if (col == gi) {
					if (++count > 1) {
						System.err.println("ERROR: chunk " + gi + " found for the " + count + " time");
					}
				} else if (col.row >= gi.row
						&& col.row <= gi.row + gi.rowSpan
						&& col.column >= gi.column
						&& col.column <= gi.column + gi.colSpan) {
					System.err.println("ERROR: " + gi + " and " + col + " overlap");
				}
			}
		}
	}

	/**
	 * Without mergePages every row goes to slot 0. With mergePages the slot is the sheet number
	 * modulo 3: with 65536 rows per sheet, rowOffset 65000 and row 600, 65600 / 65536 = 1, so slot
	 * 1 is used. A new sheet is created when the slot is empty, and the following slot is cleared
	 * so that later overflow starts yet another sheet instead of reusing an old one.
	 */
	Sheet sheetForRow(int row) {
		int sheetTag = mergePages ? ((row + rowOffset) / maxRowsPerSheet) % 3 : 0;

		Sheet rc = sheets[sheetTag];
		if (sheets[sheetTag] == null) {
			// A sheet created while rowOffset is above zero with mergePages on is named as a
			// continuation of the previous sheet.
			rc = createSheet(mergePages && rowOffset > 0);
			sheets[sheetTag] = rc;
			sheets[(sheetTag + 1) % 3] = null;
		}
		return rc;
	}

	/**
	 * With mergePages the row wraps inside the sheet: rowOffset 65000, row 600 and 65536 rows per
	 * sheet give row 64 of the next sheet; otherwise each table starts at row 0.
	 */
	int rowInSheet(int row) {
		return mergePages ? (row + rowOffset) % maxRowsPerSheet : row;
	}

	static String truncate(String s, int max) {
		if (s.length() > max)
			return s.substring(0, max);

		return s;
	}

	Sheet createSheet(boolean continuedFromPrevious) {
		// createSafeSheetName turns the localized name into a legal sheet name; sheetCounter - 1
		// refers to the sheet being continued.
		String sheetName =
				WorkbookUtil.createSafeSheetName(continuedFromPrevious
						? Res.formatMessage("stylesheet", "XLSWriterStyleSheet.newSheet",
								"Continued from sheet {0}",
								new Object[] {Integer.valueOf(sheetCounter - 1)})
						: Res.formatMessage("stylesheet", "XLSWriterStyleSheet.newSheet", "Sheet {0}",
								new Object[] {Integer.valueOf(sheetCounter)}));
		Sheet rc = workbook.createSheet(sheetName);

		// Fresh caches per sheet, so cached styles and the picture list only ever refer to this
		// sheet.
		styleCache = new HashMap();
		pictures = new Vector();

		sheetCounter++;

		return rc;
	}

	@Override
	protected void endTable(LayoutNode node, int tableType, int rows, int colsPerRow) {
		super.endTable(node, tableType, rows, colsPerRow);

		// Clearing slot 0 makes sheetForRow create a new sheet for each table when pages are not
		// merged.
		if (!mergePages) {
			sheets[0] = null;
			drawing = null;
		}

		assert chunkRows.size() == rows;

		// All rows are created first because merging and filler cells below look up rows below the
		// current one with getRow.
		for (int row = 0; row < rows; row++) {
			final Sheet s = sheetForRow(row);
			s.createRow(rowInSheet(row));
		}

		for (int row = 0; row < rows; row++) {
			final Sheet sheet = sheetForRow(row);
			final Row r = sheet.getRow(rowInSheet(row));
			final Vector cgv = (Vector) chunkRows.elementAt(row);
			final int lineLen = cgv.size();
			for (int colgi = 0; colgi < lineLen; colgi++) {
				final GridCell gi = (GridCell) cgv.elementAt(colgi);
				assert gi.row == row;

				Alignment alignment = Alignment.TOP_LEFT;
				Cell c = null;
				BaseCellStyle csKey = null;

				if (gi.item == null) {
					// An empty grid position still gets a cell so that its background fill can be
					// styled.
					c = r.createCell((short) gi.column);
					csKey = new FillCellStyle(gi);
				} else if (gi.item instanceof ImageGridItem) {
					ImageGridItem igi = (ImageGridItem) gi.item;
					c = r.createCell((short) gi.column);
					// The picture data is added to the workbook once per image; the drawing
					// patriarch is created once per sheet and reused while the sheet stays the
					// same.
					Integer pId = registerImage(igi.getImage());
					final Sheet imageSheet = sheetForRow(row);
					if (drawing == null || drawingSheet != imageSheet) {
						drawing = imageSheet.createDrawingPatriarch();
						drawingSheet = imageSheet;
					}
					final CreationHelper helper = workbook.getCreationHelper();

					final ClientAnchor imageAnchor = helper.createClientAnchor();
					// Only the top-left corner is anchored; resize at the end of endTable gives
					// the picture its natural size.
					imageAnchor.setAnchorType(ClientAnchor.DONT_MOVE_AND_RESIZE);
					imageAnchor.setCol1(gi.column);
					imageAnchor.setRow1(rowInSheet(gi.row));

					final Picture pict = drawing.createPicture(imageAnchor, pId.intValue());
					pictures.add(pict);
					growRowHeight(r, gi.item.getHeight());
					widenColumn(c, gi, CellKind.IMAGE);
				} else if (gi.item.node instanceof WordBox) {
					WordBox wb = (WordBox) gi.item.node;
					c = r.createCell((short) gi.column);
					c.setCellValue(wb.getText());
					csKey = new WordCellStyle(gi);
					widenColumn(c, gi, CellKind.TEXT);
				} else if (gi.item.node instanceof WordWrapBox) {
					WordWrapBox wb = (WordWrapBox) gi.item.node;
					c = r.createCell((short) gi.column);
					c.setCellValue(wb.getText());
					csKey = new WordWrapCellStyle(gi);
					// Rows grow to fit every wrapped line: 3 lines on a sheet with a 15-point
					// default row height need a 45-point row.
					growRowHeight(r, wb.getLineCount() * sheetForRow(row).getDefaultRowHeightInPoints());
					widenColumn(c, gi, CellKind.TEXT);
				} else if (gi.item.node instanceof NumberFormatBox) {
					NumberFormatBox nb = (NumberFormatBox) gi.item.node;
					// The number sits in the last column of its span, which gives it right
					// alignment; the columns to its left get filler cells further down.
					c = r.createCell((short) gi.column + gi.colSpan);
					c.setCellType(Cell.CELL_TYPE_NUMERIC);
					c.setCellValue(nb.getNumericValue());
					if (gi.item.node instanceof DecimalFormatBox) {
						csKey = new DecimalCellStyle(gi);
						// A trailing '%' in the format makes Excel display the value
						// multiplied by 100, so the stored value is divided by 100.
						String f = ((DecimalFormatBox) gi.item.node).getFormat();
						if (f != null && f.length() > 0 && f.charAt(f.length() - 1) == '%') {
							c.setCellValue(nb.getNumericValue() / 100.0);
						}
					} else {
						csKey = new NumberCellStyle(gi);
					}
					alignment = Alignment.TOP_RIGHT;
					widenColumn(c, gi, CellKind.NUMBER);
				} else {
					assert false;
				}

				// A link starting with # becomes a link inside the workbook with the # removed;
				// mailto: links become e-mail links; anything else is treated as a URL.
				if (gi.item != null && gi.item.node.getHref() != null) {
					if (gi.item.node.getHref().startsWith("#")) {
						Hyperlink hl = workbook.getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
						hl.setAddress(gi.item.node.getHref().substring(1));
						c.setHyperlink(hl);
					} else if (gi.item.node.getHref().startsWith("mailto:")) {
						Hyperlink hl = workbook.getCreationHelper().createHyperlink(HyperlinkType.EMAIL);
						hl.setAddress(gi.item.node.getHref());
						c.setHyperlink(hl);
					} else {
						Hyperlink hl = workbook.getCreationHelper().createHyperlink(HyperlinkType.URL);
						hl.setAddress(gi.item.node.getHref());
						c.setHyperlink(hl);
					}
				}

				if (gi.item != null) {
					String nodeId = gi.item.getNodeId();
					if (nodeId != null) {
						// The name count is read before createName so that a name added but then
						// rejected by setNameName can be removed again.
						final int nameIndex = workbook.getNumberOfNames();
						try {
							Name name = workbook.createName();
							name.setNameName(nodeId);
							// The name points to an absolute reference, with sheet, row and column
							// fixed, to the cell just written.
							CellReference ref = new CellReference(sheetForRow(row).getSheetName(),
									r.getRowNum(),
									c.getColumnIndex(),
									true,
									true);
							name.setRefersToFormula(ref.formatAsString());
						} catch (IllegalArgumentException e) {
							// allow in case of duplicate name
							if (workbook.getNumberOfNames() > nameIndex) {
								workbook.removeName(nameIndex);
							}
						}
					}
				}

				// Now attach our style
				if (csKey != null) {
					// Keys are equal when their formatting would be equal, so identical-looking
					// cells share one CellStyle on this sheet.
					CellStyle cs = (CellStyle) styleCache.get(csKey);
					if (cs == null) {
						cs = csKey.createStyle();
						styleCache.put(csKey, cs);
					}
					c.setCellStyle(cs);
				}

				// Spans are inclusive: rowSpan and colSpan count the extra rows and columns, so 0
				// and 0 means a single cell and no merged region.
				if (mergeCells && alignment == Alignment.TOP_LEFT) {
					if (gi.rowSpan > 0 || gi.colSpan > 0) {
						int fromRow = rowInSheet(gi.row);
						int endRow = rowInSheet(gi.row + gi.rowSpan);
						// The span crosses into the next sheet; with 65536 rows per sheet, a cell
						// at row 65535 with rowSpan 1 ends at row 0. It is then split into rows
						// 65535 to 65535 on the first sheet and rows 0 to 0 on the next.
						if (endRow < fromRow) {
							sheetForRow(gi.row).addMergedRegion(new CellRangeAddress(fromRow,
									maxRowsPerSheet - 1,
									gi.column,
									gi.column + gi.colSpan));
							sheetForRow(gi.row + gi.rowSpan).addMergedRegion(new CellRangeAddress(0,
									endRow,
									gi.column,
									gi.column + gi.colSpan));
						} else {
							sheetForRow(row).addMergedRegion(new CellRangeAddress(rowInSheet(gi.row),
									rowInSheet(gi.row + gi.rowSpan),
									gi.column,
									gi.column + gi.colSpan));
						}
					}
				} else {
					// Without merging, every other position in the span gets an empty cell with
					// the same style, so fills and borders cover the whole area. For right-aligned
					// numbers the value cell is the last column of the first row, so the fillers
					// on that row are the columns to its left.
					for (int rs = 0; rs <= gi.rowSpan; rs++) {
						final Row ro = sheetForRow(row).getRow(rowInSheet(gi.row + rs));
						for (int cs = 0; cs <= gi.colSpan; cs++) {
							if (rs > 0
									|| (alignment == Alignment.TOP_LEFT && cs > 0)
									|| (alignment == Alignment.TOP_RIGHT && cs < gi.colSpan)) {
								Cell cl = ro.createCell(gi.column + cs);
								cl.setCellStyle(c.getCellStyle());
								if (alignment == Alignment.TOP_LEFT) {
									cl.setCellType(c.getCellType());
								}
							}
						}
					}
				}
			}
		}

		// Resizing waits until every row height and column width of the table is set, because the
		// picture size depends on them.
		Iterator pi = pictures.iterator();
		while (pi.hasNext()) {
			Picture pict = (Picture) pi.next();
			pict.resize();
		}

		chunkRows.clear();
		// Clearing the picture ids means an image used again in a later table is added to the
		// workbook again.
		pictureIds.clear();
		rowOffset += rows;
		// After rowOffset is advanced, this is the sheet where the next table starts. For a
		// streaming sheet, flushRows(0) writes all rows held in memory to the temporary file.
		Sheet sheet = sheetForRow(0);
		if (sheet instanceof SXSSFSheet) {
			try {
				((SXSSFSheet) sheet).flushRows(0);
			} catch (IOException e) {
				throw sneakyThrow(new AttributeException(this.getClass().getName(), "writeToFile",
						Res.getCodedMessageWithArgs(33144,
								"stylesheet", "XLSWriterStyleSheet.endTable",
								"IOException flushing to temp file. msg=\"{0}\"",
								new Object[] {e.getMessage()}),
						e));
			}
		}
	}

	/**
	 * Row heights are only raised, never lowered; rows of a streaming workbook are left at their
	 * default height.
	 */
	static void growRowHeight(Row r, double itemHeight) {
		if (r instanceof SXSSFRow)
			return;
		if (itemHeight > r.getHeightInPoints()) {
			r.setHeightInPoints((float) itemHeight);
		}
	}

	void widenColumn(Cell c, GridCell gi, CellKind ck) {
		// Cells merged across columns are not widened
		if (mergeCells && gi.colSpan > 0) {
			return;
		}

		// Convert the item width into Excel column width units
		// (1/256 of a character width)
		double cWidth = gi.item.getWidth();
		int columnIndex = c.getColumnIndex();
		Sheet sheet = c.getSheet();
		double oldWidth = sheet.getColumnWidth(columnIndex);

		// The item width is converted from 96 dpi pixels to points, divided by 7 and scaled to
		// 1/256 units. A 96-pixel text item gives 72 points, then 10.29, then 2633, and the TEXT
		// factor 2.1 makes it 5529.
		final double newWidth = cWidth * 72 / 96 / 7 * 256;

		// Extra room depending on the kind of content
		switch (ck) {
		case IMAGE:
			cWidth = newWidth * 1.327;
			break;
		case NUMBER:
			cWidth = newWidth * 1.6;
			break;
		case TEXT:
			cWidth = newWidth * 2.1;
			break;
		}

		if (cWidth > oldWidth) {
			// Widths are clamped to 65280, that is 255 characters of 256 units, and a column is
			// only ever widened.
			final int clampedWidth = (int) Math.min(cWidth, 65280.0);
			sheet.setColumnWidth(columnIndex, clampedWidth);
		}
	}

	@Override
	public void init(Attributes attributes) {
		super.init(attributes);
		fileName = AttributeHelper.getStringAttribute(attributes, "writeToFile", null);
		AttributeHelper.throwRequiredAttributeIfMissing(this.getClass().getName(), "writeToFile", fileName);

		mergeCells = AttributeHelper.getBooleanAttribute(attributes, "mergeCells", mergeCells);
		mergePages = AttributeHelper.getBooleanAttribute(attributes, "mergePages", mergePages);
		useSXSSF = AttributeHelper.getBooleanAttribute(attributes, "useSXSSF", useSXSSF);
	}

	// Pictures must be added into the entire workbook, to avoid repeated copies
	HashMap pictureIds = new HashMap();

	// Fonts shared between cell styles
	HashMap fontCache = new HashMap();

	/**
	 * Encodes the image as PNG in memory and adds it to the workbook, returning the picture index.
	 * The IOException is wrapped as CantHappenException because the target is an in-memory stream.
	 */
	private Integer registerImage(BufferedImage image) {
		Integer rc = (Integer) pictureIds.get(image);
		if (rc == null) {

			final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "png", byteOut);
				byteOut.flush();
				byteOut.close();
			} catch (IOException e) {
				throw new CantHappenException(e);
			}

			rc = new Integer(workbook.addPicture(byteOut.toByteArray(), Workbook.PICTURE_TYPE_PNG));

			pictureIds.put(image, rc);
		}
		return rc;
	}

	/**
	 * Key for styleCache: subclasses take the formatting values from the grid cell, and equals and
	 * hashCode decide which cells share a CellStyle. createStyle is called only for the first key
	 * of each kind.
	 */
	abstract class BaseCellStyle {
		GridCell cell;

		public BaseCellStyle(GridCell cell) {
			this.cell = cell;
		}

		public abstract CellStyle createStyle();
	}

	/**
	 * Used for empty grid positions. The fill comes from cellBackground for the cell's row and
	 * column; with no color the style is left unfilled.
	 */
	class FillCellStyle extends BaseCellStyle {
		public static final String copyright = COPYRIGHT_NOTICE;
		Color fillColor;

		public FillCellStyle(GridCell cell) {
			this(cell, cell.row, cell.column);
		}

		public FillCellStyle(GridCell cell, int row, int column) {
			super(cell);
			this.fillColor = cellBackground(row, column);
		}

		@Override
		public CellStyle createStyle() {
			CellStyle cs = workbook.createCellStyle();
			if (fillColor != null) {
				// Excel styles here use palette indexes, so the color is mapped to the closest
				// palette entry.
				cs.setFillForegroundColor(nearestPaletteIndex(fillColor));
				cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
			}
			return cs;
		}

		@Override
		public int hashCode() {
			return fillColor == null ? 0 : fillColor.hashCode();
		}

		// Some styles can be shared by just looking at the fill
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof FillCellStyle)) {
				return false;
			}
			final FillCellStyle fcst = (FillCellStyle) other;
			return sameColor(fcst.fillColor, fillColor);
		}
	}

	/**
	 * Base for cells that hold a layout node: a fill color plus a font, shared through fontCache.
	 * The node's own background wins, then the grid item's background.
	 */
	class BoxCellStyle extends BaseCellStyle {
		public static final String copyright = COPYRIGHT_NOTICE;
		Color fillColor;

		public BoxCellStyle(GridCell cell) {
			super(cell);
			fillColor = getNode().getBgColor(); // The color of the node - if any, otherwise the color
												// of the cell - if any
			if (fillColor == null) {
				fillColor = cell.item.background;
			}
		}

		@Override
		public CellStyle createStyle() {
			final CellStyle cs = workbook.createCellStyle();
			if (fillColor != null) {
				cs.setFillForegroundColor(nearestPaletteIndex(fillColor));
				cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
			}

			final FontKey fontKey = new FontKey(getNode(), isUnderlined(), isStrikeout());
			Font font = (Font) fontCache.get(fontKey);
			if (font == null) {
				font = fontKey.createFont();
				fontCache.put(fontKey, font);
			}
			cs.setFont(font);

			return cs;
		}

		@Override
		public int hashCode() {
			// Adds the font, text color, fill and decoration flags (+1 underline, +2 strikeout),
			// matching the fields that equals compares.
			int rc = getNode().getFont().hashCode();
			if (getNode().getColor() != null) {
				rc += getNode().getColor().hashCode();
			}
			if (fillColor != null) {
				rc += fillColor.hashCode();
			}
			if (isUnderlined()) {
				rc += 1;
			}
			if (isStrikeout()) {
				rc += 2;
			}
			return rc;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof BoxCellStyle)) {
				return false;
			}
			final BoxCellStyle ts = (BoxCellStyle) other;

			return ts.isUnderlined() == isUnderlined()
					&& ts.isStrikeout() == isStrikeout()
					&& ts.getNode().getFont().equals(getNode().getFont())
					&& sameColor(ts.getNode().getColor(), getNode().getColor())
					&& sameColor(ts.getFillColor(), getFillColor());
		}

		LayoutNode getNode() {
			return cell.item.node;
		}

		protected boolean isUnderlined() {
			return false;
		}

		protected boolean isStrikeout() {
			return false;
		}

		protected Color getFillColor() {
			return fillColor;
		}
	}

	/**
	 * Style for single-word text cells; the added 16 in hashCode separates these keys from other
	 * text styles.
	 */
	class WordCellStyle extends TextCellStyle {
		public static final String copyright = COPYRIGHT_NOTICE;

		public WordCellStyle(GridCell cell) {
			super(cell);
			assert cell.item.node instanceof WordBox;
		}

		@Override
		public CellStyle createStyle() {
			CellStyle cs = super.createStyle();
			return cs;
		}

		@Override
		public int hashCode() {
			int rc = super.hashCode();
			rc += 16;
			return rc;
		}

		@Override
		public boolean equals(Object other) {
			if (!super.equals(other)) {
				return false;
			}
			if (!(other instanceof WordCellStyle)) {
				return false;
			}
			return true;
		}

		WordBox getWordBox() {
			return (WordBox) cell.item.node;
		}

		@Override
		AbstractTextBox getTextBox() {
			return getWordBox();
		}

		@Override
		LayoutNode getNode() {
			return getWordBox();
		}
	}

	/**
	 * Text style forced to right alignment, with 256 added to the hash so number keys spread apart
	 * from word keys.
	 */
	class NumberCellStyle extends TextCellStyle {
		public static final String copyright = COPYRIGHT_NOTICE;

		public NumberCellStyle(GridCell cell) {
			super(cell);
			assert cell.item.node instanceof NumberFormatBox;
		}

		@Override
		public CellStyle createStyle() {
			CellStyle cs = super.createStyle();
			cs.setAlignment(CellStyle.ALIGN_RIGHT);
			return cs;
		}

		@Override
		public int hashCode() {
			int rc = super.hashCode();
			rc += 256;
			return rc;
		}

		@Override
		public boolean equals(Object other) {
			if (!super.equals(other)) {
				return false;
			}
			if (!(other instanceof NumberCellStyle)) {
				return false;
			}
			return true;
		}

		NumberFormatBox getNumberBox() {
			return (NumberFormatBox) cell.item.node;
		}

		@Override
		AbstractTextBox getTextBox() {
			return getNumberBox();
		}

		@Override
		LayoutNode getNode() {
			return getNumberBox();
		}
	}

	/**
	 * Number style that also sets an Excel data format built from the box's own pattern; equal
	 * keys must also have equal patterns.
	 */
	class DecimalCellStyle extends NumberCellStyle {
		public static final String copyright = COPYRIGHT_NOTICE;

		public DecimalCellStyle(GridCell cell) {
			super(cell);
			assert cell.item.node instanceof DecimalFormatBox;
		}

		@Override
		public CellStyle createStyle() {
			CellStyle cs = super.createStyle();
			cs.setAlignment(CellStyle.ALIGN_RIGHT);
			String f = getDecimalBox().getFormat();
			if (f != null && f.length() > 0) {
				f = formatPattern(f);
				// createDataFormat returns the index of an existing format when the string is
				// already known, or registers a new one.
				short fIndex = workbook.createDataFormat().getFormat(f);
				cs.setDataFormat(fIndex);
			}
			return cs;
		}

		// Translates a report number pattern into an Excel data format
		public String formatPattern(String p) {
			assert p != null && p.length() > 0;
			int comma = -1;
			int dot = -1;
			int xw = 0;
			int suffix = 0;
			int prefix = 0;
			boolean dollar = false;
			boolean at = false;

			int plen = p.length();
			for (int i = plen - 1; i >= 0; i--) {
				char c = p.charAt(i);
				switch (c) {
				case '.': {
					xw = 1;
					prefix = 0; // Prefixed chars not detected
					if (dot < 0) {
						dot = i;
					}
					break;
				}
				case ',': {
					xw = 1;
					prefix = 0; // Prefixed chars not detected
					if (comma < 0) {
						comma = i;
					}
					break;
				}
				case '+':
				case '-':
				case '$':
				case '(':
				case ')':
				case '<':
				case '*':
				case '&':
				case '@':
				case '#': {
					xw = 1;
					prefix = 0; // Prefixed chars not detected
					if (c == '$') {
						dollar = true;
					}
					if (c == '@') {
						at = true;
					}
					break;
				}
				default: {
					if (xw != 0) {
						prefix += 1;
					} else {
						suffix += 1;
					}
					break;
				}
				}
			}

			StringBuffer mask = null;
			if (comma >= 0) {
				mask = new StringBuffer("#,##0");
			} else {
				mask = new StringBuffer("##0");
			}
			// Precision counts the characters after the dot, minus the suffix when the suffix is
			// shorter: #.## kg has 5 characters after the dot and a suffix of 3, giving 2 decimals
			// and the mask ##0.00 kg.
			int precision = (dot < 0) ? 0 : (plen - dot) - 1;
			if (precision > suffix) {
				precision -= suffix;
			}
			if (precision > 0) {
				mask.append(".");
				// At most 15 zero digits are appended, however long the precision is.
				mask.append("000000000000000".substring(0, Math.min(precision, 15)));
			}

			if (prefix > 0) {
				// Leading plain text is kept: x#.## has prefix 1, so the result is x##0.00.
				mask.insert(0, p.substring(0, prefix));
			}

			if (dollar) {
				// A $ in the pattern becomes Excel's [$...] currency block with the formatter's
				// prefix; otherwise an @ appends the formatter's suffix the same way.
				final String currency = getStyleSheetPipe().getFormatter().getPrefix();
				if (currency != null) {
					mask.insert(0, "[$" + currency + "]");
				}
			} else if (at) {
				final String nullString = getStyleSheetPipe().getFormatter().getSuffix();
				if (nullString != null) {
					mask.append("[$" + nullString + "]");
				}
			}

			if (suffix > 0) {
				mask.append(p.substring(plen - suffix, plen));
			}

			return mask.toString();
		}

		@Override
		public int hashCode() {
			int rc = super.hashCode();
			rc += 512;
			if (getDecimalBox().getFormat() != null) {
				rc += getDecimalBox().getFormat().hashCode();
			}
			return rc;
		}

		@Override
		public boolean equals(Object other) {
			if (!super.equals(other)) {
				return false;
			}
			if (!(other instanceof DecimalCellStyle)) {
				return false;
			}
			final DecimalCellStyle dcst = (DecimalCellStyle) other;
			return ((dcst.getDecimalBox().getFormat() == null && getDecimalBox().getFormat() == null) || (dcst.getDecimalBox()
					.getFormat() != null
					&& dcst.getDecimalBox().getFormat().equals(getDecimalBox().getFormat())));
		}

		DecimalFormatBox getDecimalBox() {
			return (DecimalFormatBox) cell.item.node;
		}

		@Override
		NumberFormatBox getNumberBox() {
			return getDecimalBox();
		}

		@Override
		AbstractTextBox getTextBox() {
			return getDecimalBox();
		}

		@Override
		LayoutNode getNode() {
			return getDecimalBox();
		}
	}

	/**
	 * Adds top alignment and horizontal alignment from the text box, plus the box's underline and
	 * strikethrough flags, to the box style.
	 */
	class TextCellStyle extends BoxCellStyle {
		public static final String copyright = COPYRIGHT_NOTICE;

		public TextCellStyle(GridCell cell) {
			super(cell);
			assert cell.item.node instanceof AbstractTextBox;
		}

		@Override
		public CellStyle createStyle() {
			CellStyle cs = super.createStyle();
			cs.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			// Alignment code 1 is right and 4 is centre; every other value is left. hashCode adds
			// 4 and 8 for the same two codes.
			switch (getTextBox().getAlignment()) {
			case 1:
				cs.setAlignment(CellStyle.ALIGN_RIGHT);
				break;
			case 4:
				cs.setAlignment(CellStyle.ALIGN_CENTER);
				break;
			default:
				cs.setAlignment(CellStyle.ALIGN_LEFT);
				break;
			}
			return cs;
		}

		@Override
		public int hashCode() {
			int rc = super.hashCode();
			switch (getTextBox().getAlignment()) {
			default:
				rc += 0;
				break;
			case 1:
				rc += 4;
				break;
			case 4:
				rc += 8;
				break;
			}
			return rc;
		}

		@Override
		public boolean equals(Object other) {
			if (!super.equals(other)) {
				return false;
			}
			if (!(other instanceof TextCellStyle)) {
				return false;
			}
			final TextCellStyle ts = (TextCellStyle) other;
			return ts.getTextBox().getAlignment() == getTextBox().getAlignment();
		}

		AbstractTextBox getTextBox() {
			return (AbstractTextBox) cell.item.node;
		}

		@Override
		protected boolean isUnderlined() {
			return getTextBox().isUnderline();
		}

		@Override
		protected boolean isStrikeout() {
			return getTextBox().isStrikethrough();
		}

		@Override
		LayoutNode getNode() {
			return getTextBox();
		}
	}

	/**
	 * Wrapped text style; code 8 also maps to justified, and 32 is added to the hash to keep these
	 * keys apart from single-line text styles.
	 */
	class WordWrapCellStyle extends BoxCellStyle {
		public static final String copyright = COPYRIGHT_NOTICE;

		public WordWrapCellStyle(GridCell cell) {
			super(cell);
			assert cell.item.node instanceof WordWrapBox;
		}

		@Override
		public CellStyle createStyle() {
			CellStyle cs = super.createStyle();
			cs.setWrapText(true);
			switch (getWordWrapBox().getAlignment()) {
			case 1:
				cs.setAlignment(CellStyle.ALIGN_RIGHT);
				break;
			case 4:
				cs.setAlignment(CellStyle.ALIGN_CENTER);
				break;
			case 8:
				cs.setAlignment(CellStyle.ALIGN_JUSTIFY);
				break;
			default:
				cs.setAlignment(CellStyle.ALIGN_LEFT);
				break;
			}
			cs.setVerticalAlignment(CellStyle.VERTICAL_TOP);
			return cs;
		}

		@Override
		public int hashCode() {
			int rc = super.hashCode();
			rc += 32;
			// Code 8 adds nothing to the hash, so justified and left keys collide in hashCode but
			// are still told apart by equals.
			switch (getWordWrapBox().getAlignment()) {
			default:
				rc += 0;
				break;
			case 1:
				rc += 64;
				break;
			case 4:
				rc += 128;
				break;
			}
			return rc;
		}

		@Override
		public boolean equals(Object other) {
			if (!super.equals(other)) {
				return false;
			}
			if (!(other instanceof WordWrapCellStyle)) {
				return false;
			}
			final WordWrapCellStyle ts = (WordWrapCellStyle) other;
			return ts.getWordWrapBox().getAlignment() == getWordWrapBox().getAlignment();
		}

		WordWrapBox getWordWrapBox() {
			return (WordWrapBox) cell.item.node;
		}

		@Override
		LayoutNode getNode() {
			return getWordWrapBox();
		}
	}

	/**
	 * Key for fontCache: two nodes with the same font, text color, underline and strikeout share
	 * one workbook Font.
	 */
	class FontKey {
		public static final String copyright = COPYRIGHT_NOTICE;
		LayoutNode node;
		boolean underlined;
		boolean strikeout;

		public FontKey(LayoutNode node, boolean underlined, boolean strikeout) {
			this.node = node;
			this.underlined = underlined;
			this.strikeout = strikeout;
		}

		public Font createFont() {
			final Font font = workbook.createFont();
			// The font size is cast to whole points, so fractional sizes are truncated.
			font.setFontHeightInPoints((short) node.getFont().getSize());
			font.setFontName(node.getFont().getName());
			font.setItalic(node.getFont().isItalic());
			if (node.getFont().isBold()) {
				font.setBoldweight(Font.BOLDWEIGHT_BOLD);
			}
			if (underlined) {
				font.setUnderline(Font.U_SINGLE);
			}
			font.setStrikeout(strikeout);

			font.setColor(nearestPaletteIndex(node.getColor()));

			return font;
		}

		@Override
		public int hashCode() {
			int rc = node.getFont().hashCode();
			if (node.getColor() != null) {
				rc += node.getColor().hashCode();
			}
			if (underlined) {
				rc += 1;
			}
			if (strikeout) {
				rc += 2;
			}
			return rc;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof FontKey)) {
				return false;
			}
			final FontKey fk = (FontKey) other;

			return fk.underlined == underlined
					&& fk.strikeout == strikeout
					&& fk.node.getFont().equals(node.getFont())
					&& sameColor(fk.node.getColor(), node.getColor());
		}
	}

	/**
	 * Returns the palette index with the smallest squared RGB distance. On a tie the first entry
	 * found in the map's iteration order wins, because only a strictly smaller distance replaces
	 * the best one.
	 */
	protected static short nearestPaletteIndex(Color c) {
		final Map colors = HSSFColor.getIndexHash();
		double best = Double.MAX_VALUE;
		short ix = 0;
		Iterator i = colors.values().iterator();
		while (i.hasNext()) {
			HSSFColor hc = (HSSFColor) i.next();
			final short[] triplet = hc.getTriplet();
			final int dr = c.getRed() - triplet[0];
			final int dg = c.getGreen() - triplet[1];
			final int db = c.getBlue() - triplet[2];
			double d = dr * dr + dg * dg + db * db;
			if (d < best) {
				best = d;
				ix = hc.getIndex();
			}
		}

		return ix;
	}

	/**
	 * Null-aware equality: two nulls match, and a null never matches a color.
	 */
	protected static boolean sameColor(Color a, Color b) {
		return (a == null && b == null) || (a != null && a.equals(b));
	}

	// Rethrows the throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T, inferred at the call site, lets a checked exception escape
		// without a throws clause. The declared return type lets callers write throw
		// sneakyThrow(...).
		throw (T) thrown;
	}

	/**
	 * One buffered grid position: its table row and column, the number of extra rows and columns
	 * it spans, and its item, which is null for an empty position.
	 */
	static class GridCell {
		public static final String copyright = COPYRIGHT_NOTICE;
		public int row;
		public int column;
		public int rowSpan;
		public int colSpan;
		public GridItem item;

		public GridCell(int row, int column, int rowSpan, int colSpan, GridItem item) {
			this.row = row;
			this.column = column;
			this.rowSpan = rowSpan;
			this.colSpan = colSpan;
			this.item = item;
		}

		public String toString() {
			return getClass().getName() + " row=" + row + ",col=" + column + ",rowspan=" + rowSpan
					+ ",colspan=" + colSpan + ", gi=" + item;
		}
	}

}
