/*
 * Reads sample.doc through ImplPlugin and checks every line's position, flags, font style and
 * text. It also checks how DocNumbering turns heading counters into numbers. There, one lambda
 * gives the list format for each level and another gives each level's start value.
 */
package com.lanreren.reader.docpoi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanreren.reader.common.api.ReaderText;
import com.lanreren.reader.common.implement.headingstrategy.HeadingNumber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImplPluginTest {

    /**
     * Each line becomes "position|flags|style|text", and readLine returning null ends the loop.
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
    void readsNumberedHeadingsBulletsCellsAndSolvedFields() throws IOException {
        // The position is the current heading's number and title. Headings carry flag 5, body
        // paragraphs 4, bullets 6 and table cells 12. A cell with two lines comes back as a single
        // line, "Cell B1 second line", and an image becomes inline text with its size.
        assertEquals(List.of(
                "1 Introduction|5|Heading 1|Introduction",
                "1 Introduction|4|Normal|First paragraph.",
                "1 Introduction|4|Normal|Visible text kept.",
                "1 Introduction|6|Normal|Bullet one",
                "1 Introduction|6|Normal|Bullet two",
                "1.1 Scope|5|Heading 2|Scope",
                "1.1 Scope|4|Normal|See the link here.",
                "1.1 Scope|12|Normal|Cell A1",
                "1.1 Scope|12|Normal|Cell B1 second line",
                "1.1 Scope|12|Normal|Cell A2",
                "1.1 Scope|12|Normal|Cell B2",
                "2 Details|5|Heading 1|Details",
                "2 Details|4|Normal|Picture [image 4x3] after.",
                "2 Details|4|Normal|Last paragraph."), read(new File("src/test/resources/sample.doc")));
        assertTrue(new ImplPlugin().doesImplement(ReaderText.Features.NUMBERED_HEADINGS));
    }

    @Test
    void numberingFollowsTheListLevelFormats() {
        // level 0 upper roman from 1, level 1 lower letter from 1, level 2 ordinal from 1
        int[] lFormats = { 1, 4, 5 };
        // Levels 0 to 2 get formats 1, 4 and 5, deeper levels get 0, and every level starts at 1.
        HeadingNumber lNumber = new HeadingNumber(new DocNumbering(l -> l < 3 ? lFormats[l] : 0, l -> 1));
        lNumber.increment(0);
        lNumber.increment(0);
        lNumber.increment(1);
        lNumber.increment(1);
        lNumber.increment(2);
        // Two increments at level 0 give II, two at level 1 give b, and one at level 2 gives 1st;
        // the parts are joined with dots.
        assertEquals("II.b.1st", lNumber.toString());
        lNumber.increment(0);
        // Incrementing level 0 again gives III and drops the deeper levels from the text.
        assertEquals("III", lNumber.toString());
    }

    @Test
    void missingFileFails() {
        // A missing file surfaces as FileNotFoundException, the subclass, not just IOException.
        assertThrows(FileNotFoundException.class, () -> read(new File("src/test/resources/missing.doc")));
    }
}
