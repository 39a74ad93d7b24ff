/*
 * Tests the xlsxpoi reader on a sample workbook and on a text file named .xlsx. Each read line
 * becomes "position|flags|text", so a test checks sheet, row, flags and cell text together.
 */
package com.lanreren.reader.xlsxpoi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanreren.reader.common.api.ReaderText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImplPluginTest {

    /**
     * Uses the same order of calls as the host: checks, open, readLine until null, closeFile.
     */
    private static List<String> read(File pFile) throws IOException {
        ReaderText lReader = (ReaderText) new ImplPlugin().prototype();
        lReader.checks(pFile);
        lReader.open(pFile);
        List<String> lLines = new ArrayList<>();
        for (ReaderText.Line lLine = lReader.readLine(); lLine != null; lLine = lReader.readLine()) {
            lLines.add(lLine.position().getPosInFile() + "|" + lLine.flags() + "|" + lLine.text());
        }
        lReader.closeFile();
        return lLines;
    }

    @Test
    void readsEachNonEmptyCellAtItsSheetAndRow() throws IOException {
        // The path is relative to the working directory, so the test must run from the module's
        // folder.
        List<String> lLines = read(new File("src/test/resources/sample.xlsx"));
        // There is one line for each non-empty cell, in sheet order, then row order, then cell
        // order. Row 4 yields only three values and row 5 none, so empty cells and rows are
        // skipped. Numbers come back as 1.0 and 2.0, and a boolean as true.
        assertEquals(List.of("Notes row 1|13|Read me first", "Reqs row 1|13|Requirements of the product",
                "Reqs row 2|12|ID", "Reqs row 2|12|Title", "Reqs row 2|12|text", "Reqs row 2|12|Priority",
                "Reqs row 3|12|REQ-1", "Reqs row 3|12|Login", "Reqs row 3|12|User logs in", "Reqs row 3|12|1.0",
                "Reqs row 4|12|REQ-2", "Reqs row 4|12|Logout", "Reqs row 4|12|2.0",
                "Reqs row 6|12|REQ-3", "Reqs row 6|12|Export", "Reqs row 6|12|CSV export", "Reqs row 6|12|true"), lLines);
    }

    @Test
    void noWorkbookFails() throws IOException {
        // The file has the .xlsx extension but plain text content, and deleteOnExit removes it
        // only when the JVM exits.
        File lText = Files.writeString(Files.createTempFile("text", ".xlsx"), "not a workbook").toFile();
        lText.deleteOnExit();
        // The test fixes the exact message text, so rewording the error breaks it.
        assertEquals("File doesn't seem to be a valid OOXML (Office Open XML) file.",
                assertThrows(IOException.class, () -> read(lText)).getMessage());
    }
}
