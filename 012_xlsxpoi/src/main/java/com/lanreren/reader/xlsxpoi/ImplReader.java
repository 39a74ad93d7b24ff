package com.lanreren.reader.xlsxpoi;

import com.lanreren.reader.common.api.FontInfo;
import com.lanreren.reader.common.implement.position.AbstractPosition;
import com.lanreren.reader.common.implement.position.CellPosition;
import com.lanreren.reader.common.pluginapi.CircularBuffer;
import com.lanreren.reader.common.pluginapi.TextReaderDefaultConnector;
import com.lanreren.util.helpers.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.EmptyFileException;
import org.apache.poi.UnsupportedFileFormatException;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** <p>Implementation of xlsx reader with apache poi.</p> */
public final class ImplReader implements TextReaderDefaultConnector {

	/** End of Buffer switch */
	private boolean eob;

	/**
	 * A value of -1 for sheet, row and column means nothing has been read yet. closeFile restores
	 * this state so the reader can be opened again.
	 */
	private int sheetIndex = -1;

	private int rowIndex = -1;

	private int columnIndex = -1;

	private XSSFWorkbook workBook;

	private XSSFRow row;

	private XSSFSheet sheet;

	private File file;

	private FileInputStream is;

	/**
	 * <p>Creates object.</p>
	 *
	 */
	public ImplReader() {
		super();
	}

	/** <p>Checks, if more characters could be read.
	 * This check doesn't has to guarantee, that more characters could be read.</p>
	 *
	 * @return {@code true}, if the end of the buffer is not reached
	 * @throws IOException error reading the characters
	 */
	@Override
	public boolean hasMore() throws IOException {
		return !eob;
	}

	/**{@inheritDoc}*/
	@Override
	public String[] getExtensions() {
		return new String[] { "xlsx", "xlsm" };
	}

	/** <p>Reads the text of the next non-empty cell into the buffer {@code pBuffer}.</p>
	 * <p>The read position is updated with {@link CircularBuffer#setPosition(AbstractPosition)} whenever a new row is entered,
	 * and a new block is started when a new sheet is entered.
	 * When no more sheets are left, the end of buffer is marked and nothing is appended.</p>
	 *
	 * <p><b>Important:</b> Before this method will be called for the first time, {@link TextReaderDefaultConnector#open(File)} is called.</p>
	 *
	 * @param pBuffer Buffer where new characters has to be read into
	 * @throws IOException error reading the characters
	 * @throws IllegalStateException when a cell has an unknown type
	 * @see TextReaderDefaultConnector#open(File)
	 */
	@Override
	public void readSomething(CircularBuffer pBuffer) throws IOException {
		 boolean lNewSection = false;

		 String lCellText = "";

		 XSSFCell lCell;

		do {
			// A missing row, a reset column or a column past the row's last cell moves on to the
			// next existing row.
			if ((row == null) || (columnIndex < 0) || (columnIndex >= row.getLastCellNum()))
			{
				do
				{
					// On the first call sheet is null and rowIndex is -1, so sheet 0 is entered.
					if ((rowIndex < 0) || (sheet == null) || (rowIndex >= sheet.getLastRowNum()))
					{
						lNewSection = true;
						sheetIndex++;
						// When no sheet is left, mark the end and return without appending, so
						// hasMore then reports false.
						if (sheetIndex >= workBook.getNumberOfSheets())
						{
							eob = true;
							return;
						}
						sheet = workBook.getSheetAt(sheetIndex);
						rowIndex = 0;
					} else
						rowIndex++;
					// Rows without cells come back null and are skipped.
					row = sheet.getRow(rowIndex);
				} while (row == null);
				columnIndex = 0;

				// The position is set once per row and is one-based: sheet 0, row 0 is reported as
				// 1, 1.
				pBuffer.setPosition(new CellPosition(file, sheet.getSheetName(), sheetIndex + 1, rowIndex + 1));
			} else {
				columnIndex++;
			}

			lCell = row.getCell(columnIndex);
			if (lCell != null) {
				CellType lType = lCell.getCellType();
				// Formulas are not evaluated; the value cached in the file is used.
				if (lType == CellType.FORMULA) {
					lType = lCell.getCachedFormulaResultType();
				}

				// Null cells and cells with empty text are skipped by the loop, so an empty string
				// cell appends nothing.
				switch (lType) {
				case BOOLEAN:
					lCellText = Boolean.toString(lCell.getBooleanCellValue());
					break;
				case STRING:
					lCellText = lCell.getRichStringCellValue().getString();
					break;
				case NUMERIC:
					// Numbers print as double, so 3 becomes "3.0", and dates appear as their
					// serial number.
					lCellText = Double.toString(lCell.getNumericCellValue());
					break;
				case FORMULA:
					break;
				case BLANK:
					lCellText = "";
					break;
				case ERROR:
					lCellText = "#ERROR!";
					break;
				default:
					throw new IllegalStateException();
				}
			}
		} while (lCell == null || lCellText.length() == 0);

		// every cell starts a new line and string; a new sheet additionally starts a new block
		int lFlags = 12;
		// This is also set for the first sheet, so the first cell appended starts a block.
		if (lNewSection) {
			lFlags |= 1;
		}
		pBuffer.append(lCellText, lFlags, (FontInfo) null);
	}

	/** <p>Closes the file. Free resources.</p>
	 *
	 * @param pFilePath {@link File Filepath} of the opened file
	 * @throws IOException error closing the file
	 */
	@Override
	public void closeFile(File pFilePath) throws IOException {
		 if (workBook != null)
		    {
		      workBook.close();
		      workBook = null;
		    }
		    if (is != null)
		    {
		      is.close();
		      is = null;
		    }

		    columnIndex = -1;
		    file = null;
		    rowIndex = -1;
		    sheet = null;
		    sheetIndex = -1;
		    eob = false;
	}

	/**{@inheritDoc}*/
	@Override
	public AbstractPosition getInitialPosition() {
		// Sheet and row 0 mark a position before any cell.
		return new CellPosition(file, "", 0, 0);
	}

	/** {@inheritDoc} */
	@Override
	public TextReaderDefaultConnector prototype() {
		return new ImplReader();
	}

	/** <p>Opens a file and prepares it for reading.</p>
	 *
	 * @param pFilePath {@link File File} to be opened for read
	 * @throws IOException error opening the file
	 */
	@Override
	public void open(File pFilePath) throws IOException {
	    is = FileHelper.safeOpenInputStream(pFilePath);
	    try {
	      // read the workbook in the file
	      this.workBook = new XSSFWorkbook(is);
	    } catch (EmptyFileException | UnsupportedFileFormatException e) {
	      // Release the stream before rethrowing, so a failed open leaves nothing open.
	      closeFile(pFilePath);
	      throw new IOException("File doesn't seem to be a valid OOXML (Office Open XML) file.", e);
	    }
	    file = pFilePath;
	    
	    eob = false;
	}
}
