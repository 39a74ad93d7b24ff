/*
 * Checks which failure ImplPlugin gives for .odt files, and in what order. A missing OpenOffice
 * path property is reported first; the platform check follows once the property is set. Other
 * extensions and missing files are covered too.
 */
package com.lanreren.reader.docooo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanreren.reader.common.api.Reader;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Reading .odt needs OpenOffice on Windows: elsewhere open ends in the code's messages. */
class ImplPluginTest {

    private static final File ODT = new File("src/test/resources/sample.odt");

    @Test
    void openNeedsTheOpenOfficePathThenWindows() {
        // One reader is opened twice, so the second open shows what comes after the property
        // check.
        Reader lReader = new ImplPlugin().prototype();
        assertEquals("Missing java property 'com.lanreren.ooopath'.\nPlease try to uninstall and install the software again.",
                assertThrows(IOException.class, () -> lReader.open(ODT)).getMessage());
        // The temporary directory is used only so that the property exists; the finally block
        // clears it again for later tests in the same JVM.
        System.setProperty(ImplDocumentWordUno.PROPERTY_OOO_PATH, System.getProperty("java.io.tmpdir"));
        try {
            // The assertion expects the platform refusal, so this test assumes it does not run on
            // Windows.
            assertEquals("This reader runs on Windows only.",
                    assertThrows(UnsupportedOperationException.class, () -> lReader.open(ODT)).getMessage());
        } finally {
            System.clearProperty(ImplDocumentWordUno.PROPERTY_OOO_PATH);
        }
    }

    @Test
    void otherExtensionOrMissingFileFails() {
        // A .doc file is refused as unsupported, while a missing .odt file gives an IOException.
        assertThrows(UnsupportedOperationException.class, () -> new ImplPlugin().open(new File("src/test/resources/sample.doc")));
        assertThrows(IOException.class, () -> new ImplPlugin().open(new File("src/test/resources/missing.odt")));
    }
}
