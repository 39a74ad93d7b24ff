/*
 * Reads requirements.xlsx through ImplPlugin as records and checks the failures for a workbook
 * without an ID column and for a file that is not a workbook.
 */
package com.lanreren.reader.plug.xlsxreq;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanreren.reader.common.api.ReaderObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImplPluginTest {

    private static final File DIR = new File("src/test/resources");

    @Test
    void readsTheSheetWithAnIdColumnOneRecordARow() throws IOException {
        ReaderObject lReader = (ReaderObject) new ImplPlugin().prototype();
        File lFile = new File(DIR, "requirements.xlsx");
        lReader.checks(lFile);
        lReader.open(lFile);
        // The column names come from the sheet's own header, and the ID column must be among them.
        assertArrayEquals(new String[] { "ID", "TITLE", "TEXT", "Priority" }, lReader.getColumnNames());
        List<String> lRecords = new ArrayList<>();
        while (!lReader.eof()) {
            // Positions are the sheet name and the row number. Numbers print as 1.0 and 2.0, a
            // boolean cell prints as true, an empty cell prints as an empty string, and row 5
            // gives no record.
            lRecords.add(lReader.getPosition().getPosInFile() + ": " + Arrays.toString(lReader.read()));
        }
        // After three records the row index is 2.
        assertEquals(2, lReader.getRowIndex());
        lReader.closeFile();
        assertEquals(List.of("Reqs row 3: [REQ-1, Login, User logs in, 1.0]",
                "Reqs row 4: [REQ-2, Logout, , 2.0]",
                "Reqs row 6: [REQ-3, Export, CSV export, true]"), lRecords);
    }

    @Test
    void workbookWithoutIdColumnOrNoWorkbookFails() throws IOException {
        assertEquals("Unable to find a column named 'ID'.",
                assertThrows(IOException.class, () -> new ImplPlugin().open(new File(DIR, "no-id.xlsx"))).getMessage());
        // A text file with an .xlsx extension fails with the OOXML message, not with a
        // missing-column message.
        File lText = Files.writeString(Files.createTempFile("text", ".xlsx"), "not a workbook").toFile();
        lText.deleteOnExit();
        assertEquals("File doesn't seem to be a valid OOXML (Office Open XML) file.",
                assertThrows(IOException.class, () -> new ImplPlugin().open(lText)).getMessage());
    }
}
