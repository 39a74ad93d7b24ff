/*
 * Tests the plain-text reader by writing a string to a temporary UTF-8 file and reading it back
 * through a fresh prototype reader. Each read line is turned into "position: text", so a test
 * checks line numbering, line ends and text in one comparison.
 */
package com.lanreren.reader.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanreren.reader.common.api.ReaderText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImplPluginTest {

    /**
     * JUnit injects a new temporary directory for each test, so every call of read in a test
     * overwrites the same sample.txt.
     */
    @TempDir
    Path dir;

    /**
     * Calls the reader in the order the host uses: checks, open, readLine until it returns null,
     * then closeFile.
     */
    private List<String> read(String pContent) throws IOException {
        File lFile = dir.resolve("sample.txt").toFile();
        Files.writeString(lFile.toPath(), pContent, StandardCharsets.UTF_8);
        ReaderText lReader = (ReaderText) new ImplPlugin().prototype();
        lReader.checks(lFile);
        lReader.open(lFile);
        List<String> lLines = new ArrayList<>();
        for (ReaderText.Line lLine = lReader.readLine(); lLine != null; lLine = lReader.readLine()) {
            lLines.add(lLine.position().getPosInFile() + ": " + lLine.text());
        }
        lReader.closeFile();
        return lLines;
    }

    @Test
    void readsEachLineAtItsNumberWhateverTheLineEnd() throws IOException {
        // Both "\n" and "\r\n" end a line, and accented UTF-8 text comes back unchanged. The empty
        // fourth line gives no entry but is still counted, so the next line is numbered 5.
        assertEquals(List.of("line 1: first", "line 2: second", "line 3: voilà accentué", "line 5: after empty", "line 6: last"),
                read("first\nsecond\r\nvoilà accentué\n\nafter empty\r\nlast"));
    }

    @Test
    void keepsALoneCarriageReturnInTheLine() throws IOException {
        // Only "\n" ends a line here, so a lone "\r" stays in the text, even at the end of the
        // file.
        assertEquals(List.of("line 1: a\rb", "line 2: c\r"), read("a\rb\nc\r"));
    }

    @Test
    void emptyFileHasNoLineAndMissingFileFails() throws IOException {
        assertEquals(List.of(), read(""));
        // Calls open directly on the plug-in, without prototype or checks.
        assertThrows(IOException.class, () -> new ImplPlugin().open(dir.resolve("missing.txt").toFile()));
    }
}
