/*
 * Reads only the comments from source files through ImplPlugin, choosing the comment syntax by
 * file extension. Each result is "line N:" followed by the comment text, so tests check both which
 * text is taken and where it is placed.
 */
package com.lanreren.reader.sourcecode;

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
     * The position prints as "line N", and the text follows the colon unchanged.
     */
    private static List<String> read(File pFile) throws IOException {
        ReaderText lReader = (ReaderText) new ImplPlugin().prototype();
        lReader.checks(pFile);
        lReader.open(pFile);
        List<String> lLines = new ArrayList<>();
        for (ReaderText.Line lLine = lReader.readLine(); lLine != null; lLine = lReader.readLine()) {
            lLines.add(lLine.position().getPosInFile() + ":" + lLine.text());
        }
        lReader.closeFile();
        return lLines;
    }

    /**
     * Resolves a name under the test resources folder.
     */
    private static List<String> read(String pResource) throws IOException {
        return read(new File("src/test/resources/" + pResource));
    }

    @Test
    void readsOnlyTheCommentsOfJavaEachAtItsLine() throws IOException {
        assertEquals(List.of("line 2: line comment", "line 3: trailing", "line 4: block", "line 5:   over lines ", "line 7:* one "),
                read("Sample.java"));
    }

    @Test
    void pythonHashAndTripleQuotes() throws IOException {
        // # comments and triple-quoted text are both read, each at its own line.
        assertEquals(List.of("line 1: hash comment", "line 2: trailing", "line 3:doc", "line 4:string"), read("sample.py"));
    }

    @Test
    void batchRemInAnyCaseEndsAtItsLineEnd() throws IOException {
        // REM is found in upper and lower case, and each comment ends at its line end.
        assertEquals(List.of("line 2: upper rem", "line 3: lower", "line 4: at rem"), read("sample.bat"));
    }

    @Test
    void xmlHasOnlyBlockComments() throws IOException {
        // Only block comments count in XML, and a comment closed on the next line gives a second
        // entry.
        assertEquals(List.of("line 2: xml", "line 3:comment "), read("sample.xml"));
    }

    @Test
    void emptyFileHasNoLineAndMissingFileFails() throws IOException {
        // An empty file gives an empty list rather than an error, while a missing file throws an
        // IOException.
        File lEmpty = Files.createTempFile("empty", ".java").toFile();
        lEmpty.deleteOnExit();
        assertEquals(List.of(), read(lEmpty));
        assertThrows(IOException.class, () -> read("missing.java"));
    }
}
