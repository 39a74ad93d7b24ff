package com.lanreren.reader.plug.xlsxreq;

import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.reader.common.api.Reader;
import com.lanreren.reader.common.api.ReaderObject;
import com.lanreren.reader.common.implement.position.CellPosition;
import com.lanreren.shared.StandardAttributes;
import com.lanreren.util.helpers.FileHelper;
import com.lanreren.util.plugin.PluginInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.EmptyFileException;
import org.apache.poi.UnsupportedFileFormatException;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * A reader plugin for Microsoft Excel files (xlsx and xlsm extension).
 *
 */
public class ImplPlugin implements ReaderObject, PluginInterface
{
  /**
   * The last accessed row number
   */
  private int rowIndex = -1;

  /**
   * The workbook containing the sheets to read. Only set while a file is opened.
   */
  private XSSFWorkbook workBook;

  /**
   * The sheet which is currently read. Only set while a file is opened.
   */
  private XSSFSheet sheet;

  /**
   * The last file to read or the file which is currently read.
   */
  private File file;

  /**
   * Input stream used to load the file and close it later.
   */
  private FileInputStream is;

  /**
   * The position inside the sheet
   */
  private CellPosition position;

  /**
   * The header row of the sheet. Used to map the cells of the rows below to column names.
   */
  private ArrayList<String> header;

  /**
   * The last read linenumber
   */
  private int readCount = -1;

  /**
   * The number of the last row of the sheet.
   */
  private int lastRowNum;

  /**
   * The sheet number to read.
   */
  private int sheetIndex;

  /**
   * @return the header
   */
  public ArrayList<String> getHeader()
  {
    return header;
  }

  /**
   * True if no more lines to read.
   *
   * @return the endOfFile
   */
  @Override
  public boolean eof()
  {
    // lastRowNum is the 0-based index of the last row. With lastRowNum 4, reading row 4 sets
    // rowIndex to 4, so 5 > 4 signals EOF.
    return rowIndex + 1 > lastRowNum;
  }

  /**
   * @return the position
   */
  @Override
  public PositionInterface getPosition() throws IOException
  {
    // Before the first read, the position holds an empty sheet name and zeros.
    if (position == null) {
      return new CellPosition(file, "", 0, 0);
    }
    return position;
  }

  /**
   * Read the next row.
   *
   * @return the cell texts of the row or null on EOF
   * @throws java.io.IOException
   */
  @Override
  public String[] read() throws IOException
  {
    final ArrayList<String> lArray = readLine();
    if (lArray == null) {
      return null;
    }
    // Only rows returned here are counted. The header is read through readLine, so the first data
    // row gets index 0.
    readCount++;
    return lArray.toArray(new String[lArray.size()]);
  }

  /**
   * Read all cells from the column A up to the first undefined one.
   *
   * @return the cells as a string list and blank cells as empty strings. Warning: All cell
   * elements are converted to strings and are represented as they appear in the spread sheet (if
   * possible). For example, it could happen, that all date fields are reported as a number. This
   * method returns null on EOF.
   */
  private ArrayList<String> readLine()
  {
    final ArrayList<String> lArray = new ArrayList<>();
    String lCellText = null;

    // Skip undefined rows until a defined one or the end of the sheet is reached.
    XSSFRow lRow;
    do {
      if (eof()) {
        return null;
      }
      lRow = sheet.getRow(++rowIndex);
    } while (lRow == null);

    // Read cells until an undefined field is reached.
    int lColumnIndex = 0;
    // A row ends at its first undefined cell, so any cells to the right of a gap are never
    // returned.
    for (XSSFCell lCell = lRow.getCell(lColumnIndex); lCell != null;
         lCell = lRow.getCell(lColumnIndex)) {
      CellType lType = lCell.getCellType();
      // A formula cell is not evaluated here. It is read through the type of its cached result.
      if (lType == CellType.FORMULA) {
        lType = lCell.getCachedFormulaResultType();
      }
      switch (lType) {
        // Numbers come back as double text, so 3 becomes "3.0". Dates come back as their serial
        // number.
        case NUMERIC:
          // TODO: Problem: It is not possible to determine a data type Time. But it is probably a
          // rare case.
          // Dates in Excel are linked to the time format.
          // That's no problem as long as the given time is in the time zone (UTC) of the JVM
          // parsing it. Otherwise its necessary to check each Cell using Excel to be sure that no
          // date is just a number
          lCellText = String.valueOf(lCell.getNumericCellValue());
          break;
        case BOOLEAN:
          lCellText = String.valueOf(lCell.getBooleanCellValue());
          break;
        case FORMULA:
          // Is already evaluated above.
          break;
        case STRING:
          lCellText = lCell.getRichStringCellValue().getString();
          break;
        case BLANK:
          lCellText = "";
          break;
        case ERROR:
          // Every error code becomes the same marker.
          lCellText = "#ERROR!";
          break;
        default:
          throw new IllegalStateException();
      }
      lArray.add(lCellText);
      lColumnIndex++;
    }

    // Sheet: 1-based, Row: the next defined row (the one the next read gives), +1 for 1-based.
    int lNextRowIndex = rowIndex + 1;
    // The position names the row the next read will return. Undefined rows are skipped, but the
    // scan stops at lastRowNum, which is the last defined row. Example: after reading sheet row 3
    // with rows 4–5 undefined and lastRowNum 6, the position is row 7.
    while (lNextRowIndex < lastRowNum && sheet.getRow(lNextRowIndex) == null) {
      lNextRowIndex++;
    }
    // Sheet numbers shown in the position are 1-based.
    position = new CellPosition(file, sheet.getSheetName(), sheetIndex + 1, lNextRowIndex + 1);
    return lArray;
  }

  /**
   * Close a file after it was opened.
   *
   * @throws java.io.IOException
   */
  @Override
  public void closeFile() throws IOException
  {
    if (workBook != null) {
      workBook.close();
      workBook = null;
    }
    if (is != null) {
      is.close();
      is = null;
    }
    position = null;
    file = null;
    rowIndex = -1;
    sheet = null;
    readCount = -1;
    sheetIndex = -1;
  }

  /**
   * Opens a file for reading.
   *
   * @param pFile the file to be opened
   * @throws java.io.IOException If file is not an excel OOXML file, no sheet contains an "ID"
   * column or if an error occurs reading the file.
   */
  @Override
  public void open(File pFile) throws IOException
  {
    is = FileHelper.safeOpenInputStream(pFile);
    try {
      workBook = new XSSFWorkbook(is);
    } catch (EmptyFileException | UnsupportedFileFormatException e) {
      // Releases the input stream before the parse failure is reported as an IOException.
      closeFile();
      throw new IOException("File doesn't seem to be a valid OOXML (Office Open XML) file.", e);
    } catch (IOException | RuntimeException e) {
      closeFile();
      throw e;
    }
    // file is set only after the workbook has been parsed, so a failed open leaves it null.
    file = pFile;

    final int lNumberOfSheets = workBook.getNumberOfSheets();
    // The sheet is searched by looking for the "ID" column.
    sheetIndex = 0;
    while (sheetIndex < lNumberOfSheets) {
      final XSSFSheet sheet = workBook.getSheetAt(sheetIndex);
      if (loadSheet(sheet)) {
        return;
      }
      // Reset before trying the next sheet so its rows are scanned from the top. loadSheet
      // replaces sheet, lastRowNum and header.
      position = null;
      rowIndex = -1;
      sheetIndex++;
    }
    // closeFile sets sheetIndex to -1 and clears file.
    closeFile();
    throw new IOException("Unable to find a column named 'ID'.");
  }

  /**
   * Load header and check if a column called "ID" can be found.
   *
   * @param pSheet the excel sheet to read
   * @return true if successful read
   */
  private boolean loadSheet(final XSSFSheet pSheet)
  {
    sheet = pSheet;
    if (sheet == null) {
      return false;
    }
    lastRowNum = sheet.getLastRowNum();

    // Load header
    header = readLine();

    // A null result means the sheet has no defined row.
    if (header == null) {
      return false;
    }
    do {
      // After a match, rowIndex stays on the header row, so the next read starts below it.
      if (header.size() != 0 && header.contains(StandardAttributes.ID.name())) {
        for (int i = 0; i < header.size(); i++) {
          final StandardAttributes attr = StandardAttributes.from(header.get(i));
          // We found a standard attribute - replace the names by the ones of StandardAttributes.
          if (attr != null) {
            // Matched names are replaced by the canonical attribute text.
            header.set(i, attr.toString());
          }
        }
        return true;
      }
      // Only the first rows of a sheet are searched for the header.
      if (rowIndex > 50) {
        return false;
      }
      header = readLine();
    } while (header != null);
    return false;
  }

  @Override
  public Reader prototype()
  {
    return new ImplPlugin();
  }

  @Override
  public String[] getExtensions()
  {
    return new String[]{"xlsx", "xlsm"};
  }

  /**
   * @return the columnNames
   */
  public String[] getColumnNames()
  {
    // closeFile does not reset header, so after closing this still returns the last loaded header.
    return header.toArray(new String[header.size()]);
  }

  /**
   * Return the row index of the last read row. The line must not be the line in the excel sheet.
   * For performance reasons the returned row index is the number of read lines rather than the line
   * on the excel sheet.
   *
   * @return the row index starting with 0 of the last read line and -1 if no line was read
   */
  @Override
  public int getRowIndex()
  {
    return readCount;
  }

  /**
   * Return the file which is currently read by the reader. If no file is currently open, the file
   * which was read last will be returned. The return value is null if no reading was done yet.
   *
   * @return the file which is currently read by the reader
   */
  public File getFile()
  {
    return file;
  }

}
