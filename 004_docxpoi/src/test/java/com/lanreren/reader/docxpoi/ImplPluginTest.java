/*
 * Reads two .docx samples through ImplPlugin, one "position|flags|style|text" string per line, and
 * checks failures for an empty file and a missing file.
 */
package com.lanreren.reader.docxpoi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanreren.reader.common.api.ReaderText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImplPluginTest {

    /**
     * The readLine loop ends on null, and closeFile is reached only when no step throws.
     */
    static List<String> read(File pFile) throws IOException {
        ReaderText lReader = (ReaderText) new ImplPlugin().prototype();
        lReader.checks(pFile);
        lReader.open(pFile);
        List<String> lLines = new ArrayList<>();
        for (ReaderText.Line lLine = lReader.readLine(); lLine != null; lLine = lReader.readLine()) {
            lLines.add(lLine.position().getPosInFile() + "|" + lLine.flags() + "|" + lLine.font().getFontStyleName() + "|" + lLine.text());
        }
        lReader.closeFile();
        return lLines;
    }

    @Test
    void readsChaptersBulletsCellsPicturesAndTextBoxesLeavingHiddenAndDeletedOut() throws IOException {
        // Unlike the .doc reader, table flags differ by place. The first cell of a row gives 12,
        // later cells give 8, and a second line inside a cell comes as its own line with 20.
        // Text-box content comes last, after "Last paragraph.".
        assertEquals(List.of(
                "1 Introduction|5|Heading 1|Introduction",
                "1 Introduction|4|Normal|First paragraph.",
                "1 Introduction|4|Normal|Visible text kept.",
                "1 Introduction|6|Normal|Bullet one",
                "1 Introduction|6|Normal|Bullet two",
                "1.1 Scope|5|Heading 2|Scope",
                "1.1 Scope|4|Normal|See the link here.",
                "1.1 Scope|12|Normal|Cell A1",
                "1.1 Scope|8|Normal|Cell B1",
                "1.1 Scope|20|Normal|second line",
                "1.1 Scope|12|Normal|Cell A2",
                "1.1 Scope|8|Normal|Cell B2",
                "2 Details|5|Heading 1|Details",
                "2 Details|4|Normal|Picture [image 4x3] after.",
                "2 Details|4|Normal|Last paragraph.",
                "2 Details|4|Normal|Inside the box"), read(new File("src/test/resources/sample.docx")));
    }

    @Test
    void contentControlInATableCellOfAFileWithoutDocumentDefaults() throws IOException {
        // This file has no headings, so every position is empty. Text in a content control inside
        // a cell is read like the cell's text, with its second line flagged 20 and the next cell
        // 8.
        assertEquals(List.of("|4|Normal|Form", "|12|Normal|Controlled A1", "|20|Normal|second line", "|8|Normal|Cell B1",
                "|12|Normal|Cell A2", "|8|Normal|Cell B2", "|4|Normal|End of form."),
                read(new File("src/test/resources/content-control.docx")));
    }

    @Test
    void emptyOrMissingFileFails() throws IOException {
        // A zero-byte file with a .docx extension fails with the OOXML message rather than
        // FileNotFoundException.
        File lEmpty = Files.createTempFile("empty", ".docx").toFile();
        lEmpty.deleteOnExit();
        assertEquals("File doesn't seem to be a valid OOXML (Office Open XML) file.",
                assertThrows(IOException.class, () -> read(lEmpty)).getMessage());
        assertThrows(FileNotFoundException.class, () -> read(new File("src/test/resources/missing.docx")));
    }
}
