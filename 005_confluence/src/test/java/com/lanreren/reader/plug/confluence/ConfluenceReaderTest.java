/*
 * Tests the Confluence reader against local servers built from the "confluence" sample data. Each
 * test builds its own server and changes options such as pageSize or anonymous in the data before
 * creating it. The connection helper points the query at the DEMO space and adds optional login
 * lines. The read helper returns a header of column names and one "position: values" string per
 * page.
 */
package com.lanreren.reader.plug.confluence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanreren.reader.common.api.ReaderObject;
import com.lanreren.stubs.servers.ConfluenceStandIn;
import com.lanreren.stubs.servers.StandInServer;
import com.lanreren.util.project.PropertyDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfluenceReaderTest {

    @TempDir
    Path dir;

    /**
     * Without extra lines the file holds only the query, so no login is given.
     */
    File connection(StandInServer pServer, String... pLines) throws IOException {
        Path lFile = dir.resolve("space.confluence");
        Files.writeString(lFile, "query=" + pServer.getUrl() + "/wiki/spaces/DEMO\n" + String.join("\n", pLines));
        return lFile.toFile();
    }

    static List<String> read(File pFile) throws IOException {
        ReaderObject lReader = (ReaderObject) new ConfluenceReader().prototype();
        lReader.checks(pFile);
        lReader.open(pFile);
        List<String> lRows = new ArrayList<>();
        lRows.add(String.join("|", lReader.getColumnNames()));
        while (!lReader.eof()) {
            String lPosition = lReader.getPosition().getPosInFile();
            // String.valueOf prints null values as null in the row text.
            lRows.add(lPosition + ": " + Arrays.stream(lReader.read()).map(String::valueOf).collect(Collectors.joining("|")));
        }
        lReader.closeFile();
        return lRows;
    }

    @Test
    void readsThePagesBatchByBatchAnonymouslyOrWithLogin() throws IOException {
        // pageSize 1 is put into the sample data; both expected rows must still arrive, and
        // try-with-resources closes the server.
        try (StandInServer lServer = new ConfluenceStandIn(StandInServer.sample("confluence").put("pageSize", 1), 0)) {
            // TEXT is the title followed directly by the body, with no separator ("Requirements"
            // then "The system shall..."). POSITION is the page address built from the server URL,
            // the space, the page ID and the title, and VERSION comes last.
            List<String> lExpected = List.of("ID|TITLE|TEXT|POSITION|VERSION",
                    "65537: 65537|Requirements|RequirementsThe system shall log in users.|" + lServer.getUrl() + "/wiki/spaces/DEMO/pages/65537/Requirements|3",
                    "65538: 65538|Design|Design notes.|" + lServer.getUrl() + "/wiki/spaces/DEMO/pages/65538/Design|1");
            assertEquals(lExpected, read(connection(lServer)));
            // Adding a login must not change a single row.
            assertEquals(lExpected, read(connection(lServer, "login=bob", "pass=bob-pass")));
        }
    }

    @Test
    void anonymousRefusedByTheServer() throws IOException {
        // With anonymous set to false, a file without login lines fails, and the message names the
        // user as anonymous.
        ObjectNode lData = StandInServer.sample("confluence").put("anonymous", false);
        try (StandInServer lServer = new ConfluenceStandIn(lData, 0)) {
            assertEquals("Access to the query is not granted for the user: anonymous.",
                    assertThrows(IOException.class, () -> read(connection(lServer))).getMessage());
        }
    }

    @Test
    void connectionDialog() throws IOException {
        // A comment-only file has no query line, so checks must fail.
        Files.writeString(dir.resolve("empty.confluence"), "# no query\n");
        assertThrows(IOException.class, () -> new ConfluenceReader().checks(dir.resolve("empty.confluence").toFile()));
        ConfluenceReader lReader = new ConfluenceReader();
        assertArrayEquals(new String[] { "query", "login", "pass" },
                lReader.getCmsConnectionProperties().stream().map(PropertyDefinition::getID).toArray());
        assertEquals(16, lReader.getCmsIcon().getIconWidth());
    }
}
