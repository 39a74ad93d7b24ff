/*
 * Reads sample.pptx through ImplPlugin and checks one "position|text" string per line, plus the
 * exception for a missing file.
 */
package com.lanreren.reader.pptxpoi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanreren.reader.common.api.ReaderText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImplPluginTest {

    /**
     * Flags and fonts are not printed, only the position and the text.
     */
    private static List<String> read(File pFile) throws IOException {
        ReaderText lReader = (ReaderText) new ImplPlugin().prototype();
        lReader.checks(pFile);
        lReader.open(pFile);
        List<String> lLines = new ArrayList<>();
        for (ReaderText.Line lLine = lReader.readLine(); lLine != null; lLine = lReader.readLine()) {
            lLines.add(lLine.position().getPosInFile() + "|" + lLine.text());
        }
        lReader.closeFile();
        return lLines;
    }

    @Test
    void readsEachSlideTitleNotesCommentsThenShapesGroupedTooAndAnUntitledSlide() throws IOException {
        // The position is "Slide N" followed by the slide title, or just "Slide 3" when the slide
        // has none. Each slide gives its title, then notes, then comments, then the remaining
        // shapes, and the shapes inside a group are read one by one.
        assertEquals(List.of("Slide 1 Welcome|Welcome", "Slide 1 Welcome|Speaker note", "Slide 1 Welcome|A review comment",
                "Slide 1 Welcome|Body text", "Slide 2 Details|Details", "Slide 2 Details|Grouped A", "Slide 2 Details|Grouped B",
                "Slide 3|No title on this slide"),
                read(new File("src/test/resources/sample.pptx")));
    }

    @Test
    void missingFileFails() {
        // A missing file surfaces as FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> read(new File("src/test/resources/missing.pptx")));
    }
}
