/*
 * Drives the Xqual reader end to end against one local server, built from the "xqual" sample data
 * and shared by every test in the class. Each test writes a connection file into its own temporary
 * directory. The read helper then takes the reader through checks, open, an eof/read loop and
 * closeFile. It returns a header of column names followed by one "position: v1|v2|..." string per
 * record. Tests compare those strings, or only their positions, with expected lists, and error
 * cases compare the IOException message.
 */
package com.lanreren.reader.plug.xqual;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanreren.reader.common.api.ReaderObject;
import com.lanreren.stubs.servers.StandInServer;
import com.lanreren.stubs.servers.XqualStandIn;
import com.lanreren.util.project.PropertyDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XqualReaderTest {

    /**
     * Started once in start and closed once in stop, so no test may close it itself.
     */
    static StandInServer xqual;
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 is passed, and every address in the tests is built from getUrl() rather than a
        // fixed port.
        xqual = new XqualStandIn(StandInServer.sample("xqual"), 0);
    }

    @AfterAll
    static void stop() {
        xqual.close();
    }

    /**
     * Always writes the same file name, so a second call in one test overwrites the first; the
     * query and login lines come first and each extra argument becomes its own line.
     */
    File connection(String... pLines) throws IOException {
        Path lFile = dir.resolve("tests.xqual");
        Files.writeString(lFile, "query=" + xqual.getUrl() + "/xqual/xstudio.web\nlogin=tester\n" + String.join("\n", pLines));
        return lFile.toFile();
    }

    static List<String> read(File pFile) throws IOException {
        // Follows the caller's order: checks validates the file, open reads the source, records
        // are pulled until eof, and closeFile releases the reader.
        ReaderObject lReader = (ReaderObject) new XqualReader().prototype();
        lReader.checks(pFile);
        lReader.open(pFile);
        List<String> lRows = new ArrayList<>();
        lRows.add(String.join("|", lReader.getColumnNames()));
        while (!lReader.eof()) {
            // The position is taken before read, so it labels the record that read returns.
            String lPosition = lReader.getPosition().getPosInFile();
            // File values print as the word file, so the expected rows hold no path, and nulls
            // print as null through String.valueOf.
            lRows.add(lPosition + ": " + Arrays.stream(lReader.read()).map(v -> v instanceof File ? "file" : String.valueOf(v))
                    .collect(Collectors.joining("|")));
        }
        lReader.closeFile();
        return lRows;
    }

    @Test
    void readsRequirementsTestsAndCoverage() throws IOException {
        // The mapped names Prereq and Kind replace prerequisites and type in the header, and State
        // and Prio come from the status and priority lines. Requirement rows come first, then test
        // rows, then one coverage row per link with only ID and the COVERAGE columns set.
        // COVERAGE_POS names the test, and VERSIONCOV equals the requirement's VERSION: R_1 at
        // version 2 gives 2, and R_2 at version 1 gives 1.
        assertEquals(List.of("ID|TITLE|TEXT|VERSION|POSITION|Prereq|Kind|State|Prio|COVERAGE_DOC|COVERAGE_POS|COVERAGE_STATUS|COVERAGE_VERSIONCOV",
                "R_1: R_1|Login|Users log in.|2|R_1|null|1|Approved|2|null|null|null|null",
                "R_2: R_2|Logout|Users log out.|1|R_2|null|1|New|1|null|null|null|null",
                "T_11: T_11|Login test|Try a login.|3|T_11|A user account|Manual|Acknowledged|3|null|null|null|null",
                "T_12: T_12|Logout test|Try a logout.|1|T_12|Logged in|Automated|Approved|1|null|null|null|null",
                "T_13: T_13|Smoke test|Start the tool.|4|T_13|null|Automated|New|2|null|null|null|null",
                "R_1: R_1|null|null|null|null|null|null|null|null|file|T_11|FULL|2",
                "R_1: R_1|null|null|null|null|null|null|null|null|file|T_12|FULL|2",
                "R_2: R_2|null|null|null|null|null|null|null|null|file|T_12|FULL|1"),
                read(connection("pass=tester-pass", "fieldMapping=prerequisites:Prereq;type:Kind", "status=State", "priority=Prio")));
    }

    @Test
    void idFilterAndLimit() throws IOException {
        // With T_1[23] the record rows R_1, R_2 and T_11 are gone, and two rows at R_1 and R_2
        // follow the tests, one fewer than the three coverage rows of the unfiltered read.
        List<String> lRows = read(connection("pass=tester-pass", "filterIdRegex=T_1[23]"));
        // Skips the header row and keeps the text before the first colon, which is the position.
        assertEquals(List.of("T_12", "T_13", "R_1", "R_2"), lRows.subList(1, lRows.size()).stream().map(r -> r.split(":")[0]).toList());
        // limit=3 keeps the first three rows in reading order, so no test after T_11 and no
        // coverage row appear.
        lRows = read(connection("pass=tester-pass", "limit=3"));
        assertEquals(List.of("R_1", "R_2", "T_11"), lRows.subList(1, lRows.size()).stream().map(r -> r.split(":")[0]).toList());
    }

    @Test
    void wrongPasswordOrUnknownField() throws IOException {
        assertEquals("Wrong login, wrong password or wrong API key.",
                assertThrows(IOException.class, () -> read(connection("pass=wrong"))).getMessage());
        // Any key that is not a known field fails, and the message quotes that key.
        assertEquals("Unknown field 'colour'. Please check that the connection file only maps valid fields.",
                assertThrows(IOException.class, () -> read(connection("pass=tester-pass", "colour=Colour"))).getMessage());
    }

    @Test
    void connectionDialog() throws IOException {
        // A file without a query line must fail in checks, before open is ever called.
        Files.writeString(dir.resolve("empty.xqual"), "login=tester\n");
        assertThrows(IOException.class, () -> new XqualReader().checks(dir.resolve("empty.xqual").toFile()));
        XqualReader lReader = new XqualReader();
        // fieldMapping is followed by the four fields that can be mapped one by one, in this
        // order.
        assertArrayEquals(new String[] { "query", "login", "pass", "filterIdRegex", "limit", "fieldMapping", "prerequisites", "priority",
                "status", "type" }, lReader.getCmsConnectionProperties().stream().map(PropertyDefinition::getID).toArray());
        // The icon is checked only for its 16 pixel width.
        assertEquals(16, lReader.getCmsIcon().getIconWidth());
    }
}
