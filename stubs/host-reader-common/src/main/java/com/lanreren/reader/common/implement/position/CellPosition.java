/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.implement.position;

import com.lanreren.reader.common.api.PositionInterface;

import java.io.File;

/** A row of a sheet of a workbook. */
public class CellPosition extends AbstractPosition {
    private final String sheetName;
    private final int sheetIndex;
    private final int row;

    public CellPosition(File pFile, String pSheetName, int pSheetIndex, int pRow) {
        super(pFile, 0);
        sheetName = pSheetName;
        sheetIndex = pSheetIndex;
        row = pRow;
    }

    @Override
    public String getPosInFile() {
        return sheetName + " row " + row;
    }

    @Override
    public String getSectionID() {
        return sheetName;
    }

    @Override
    public int compareTo(PositionInterface pOther) {
        CellPosition lOther = (CellPosition) pOther;
        return sheetIndex != lOther.sheetIndex ? sheetIndex - lOther.sheetIndex : row - lOther.row;
    }

    @Override
    public String toHtmlLink(String pText, String pParameter, String pToolTip) {
        return "<a href='" + file.toURI() + "#" + sheetName + "!A" + row + "'" + (pParameter == null ? "" : pParameter) + ">" + pText + "</a>";
    }

    @Override
    public AbstractPosition prototype() {
        return new CellPosition(file, sheetName, sheetIndex, row);
    }
}
