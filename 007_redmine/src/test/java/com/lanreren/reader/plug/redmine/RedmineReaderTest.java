/*
 * Tests the Redmine reader against a live Redmine at a fixed address. findQuery looks up, once and
 * without a login, the ID of the saved query "Open demo issues" in project demo. Connection files
 * carry credentials inside the query URL as "user:pass@" before the host, so the files have no
 * login or pass lines. The read helper checks that each row's ID and POSITION agree with its
 * position, then masks both so the expected rows hold no issue numbers.
 */
package com.lanreren.reader.plug.redmine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanreren.reader.common.api.ReaderObject;
import com.lanreren.util.project.PropertyDefinition;
import com.taskadapter.redmineapi.RedmineManagerFactory;
import com.taskadapter.redmineapi.bean.SavedQuery;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads the real Redmine that stubs/redmine/setup.sh installs, seeds and starts on 127.0.0.1:3000. */
class RedmineReaderTest {

    /**
     * The server address is fixed, and every query and the URL check in read are built from it.
     */
    static final String SERVER = "http://127.0.0.1:3000";
    /**
     * Set once in findQuery; orElseThrow fails the setup when the saved query is absent.
     */
    static int queryId;
    @TempDir
    Path dir;

    @BeforeAll
    static void findQuery() throws Exception {
        queryId = RedmineManagerFactory.createUnauthenticated(SERVER).getIssueManager().getSavedQueries("demo").stream()
                .filter(q -> q.getName().equals("Open demo issues")).findFirst().map(SavedQuery::getId).orElseThrow();
    }

    File connection(String pQuery, String... pLines) throws IOException {
        Path lFile = dir.resolve("demo.redmine");
        Files.writeString(lFile, "query=" + pQuery + "\n" + String.join("\n", pLines));
        return lFile.toFile();
    }

    File demo(String pUser, String... pLines) throws IOException {
        return project("demo", pUser, pLines);
    }

    File project(String pProject, String pUser, String... pLines) throws IOException {
        return connection(SERVER.replace("//", "//" + pUser) + "/projects/" + pProject + "/issues?query_id=" + queryId, pLines);
    }

    /** The rows; an issue's ID and POSITION must agree, and the row gives its number as #. */
    static List<String> read(File pFile) throws IOException {
        ReaderObject lReader = (ReaderObject) new RedmineReader().prototype();
        lReader.checks(pFile);
        lReader.open(pFile);
        List<String> lRows = new ArrayList<>();
        lRows.add(String.join("|", lReader.getColumnNames()));
        while (!lReader.eof()) {
            String lPosition = lReader.getPosition().getPosInFile();
            // The cast holds because this reader returns its values as strings.
            String[] lValues = (String[]) lReader.read();
            assertEquals("#" + lPosition, lValues[0]);
            assertEquals(SERVER + "/issues/" + lPosition, lValues[4]);
            // Masking happens only after both checks, so a wrong ID or link still fails the test.
            lValues[0] = "#";
            lValues[4] = "link";
            lRows.add(String.join("|", lValues));
        }
        lReader.closeFile();
        return lRows;
    }

    @Test
    void readsTheIssuesOfTheSavedQueryWithMappedFields() throws IOException {
        // tracker and issueCategory are mapped through fieldMapping; targetVersion, statusName and
        // the custom field Risk are mapped on their own lines.
        File lFile = demo("", "fieldMapping=tracker:Tracker;issueCategory:Category", "targetVersion=Target", "statusName=Status",
                "Risk=Risk");
        // VERSION is 0 or 1 here. Unset category, target and Risk give empty cells, and Audit
        // trail has an empty TEXT.
        assertEquals(List.of("ID|TITLE|TEXT|VERSION|POSITION|Tracker|Category|Target|Status|Risk",
                "#|Login page|Users log in.|0|link|Bug|Backend|1.0|New|High",
                "#|Password reset|Users reset their password.|1|link|Bug|||New|Low",
                "#|Audit trail||0|link|Bug|||New|"), read(lFile));
    }

    @Test
    void loginSeesThePrivateIssueToo() throws IOException {
        // With a login, the private issue appears as the third row, between the two issues read
        // anonymously and Audit trail.
        List<String> lRows = read(demo("reader:reader-pass1@"));
        assertEquals(List.of("Login page", "Password reset", "Private issue", "Audit trail"), lRows.subList(1, lRows.size()).stream().map(r -> r.split("\\|")[1]).toList());
        // a login with a dot or a hyphen is a login too, not a part of the server
        RedmineConnectionFile lDotted = new RedmineConnectionFile(demo("rita.reader-1:reader-pass1@"));
        // getLogin returns the whole text before the colon, and getServerUrl returns the address
        // with the credentials removed.
        assertEquals("rita.reader-1", lDotted.getLogin());
        assertEquals(SERVER, lDotted.getServerUrl());
    }

    @Test
    void errorsAsTheReaderWordsThem() throws IOException {
        // Port 1 is used as an address with nothing listening. The message goes on after a
        // newline, so only its start is compared.
        File lNoServer = connection("http://127.0.0.1:1/projects/demo/issues?query_id=1");
        assertTrue(assertThrows(IOException.class, () -> read(lNoServer)).getMessage()
                .startsWith("Unable to access to the project. Please check the server URL is compliant: http://127.0.0.1:1\n"));
        // A query URL without query_id is reported as wrong syntax.
        assertEquals("Wrong query syntax, please check Redmine plugin help.",
                assertThrows(IOException.class, () -> read(connection(SERVER + "/projects/demo/issues"))).getMessage());
        // a wrong password reads as anonymous: it shows on a project that needs a login
        assertEquals("Wrong login, wrong password or wrong API key.",
                assertThrows(IOException.class, () -> read(project("secret", "reader:wrong-pass@"))).getMessage());
        // Mapping a field onto the system column TEXT is refused.
        assertEquals("The field 'TEXT' is a Lanreren reserved system field. It cannot be mapped to a custom field. Please choose another name.",
                assertThrows(IOException.class, () -> read(demo("", "tracker=TEXT"))).getMessage());
    }

    @Test
    void connectionDialogDropsLoginAndPassAddsRedmineFields() {
        List<String> lIds = new RedmineReader().getCmsConnectionProperties().stream().map(PropertyDefinition::getID).toList();
        // login and pass are absent because credentials travel inside the query URL.
        assertEquals(List.of("query", "fieldMapping", "projectName", "tracker", "issueCategory"), lIds.subList(0, 5));
        // The list holds 20 IDs in all; only the first five are checked by name.
        assertEquals(20, lIds.size());
    }
}
