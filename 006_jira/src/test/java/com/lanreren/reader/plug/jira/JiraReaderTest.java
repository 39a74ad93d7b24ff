/*
 * Tests the Jira reader against one server from the "jira" sample data that the whole class
 * shares. Some tests build their own servers: a Cloud variant, and a Confluence server used as a
 * wrong target. The connection helper writes the query URL as given, followed by fixed login and
 * token lines and any extra lines. Tests cover mapping fields by key, by display name and by
 * cf[id], and combining a saved filter with JQL. They also cover the ID filter and limit, Cloud
 * paging, API version detection and the wording of errors.
 */
package com.lanreren.reader.plug.jira;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanreren.reader.common.api.ReaderObject;
import com.lanreren.stubs.servers.ConfluenceStandIn;
import com.lanreren.stubs.servers.JiraStandIn;
import com.lanreren.stubs.servers.StandInServer;
import com.lanreren.util.project.PassString;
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

class JiraReaderTest {

    /**
     * Started in start and closed in stop; per-test servers use try-with-resources instead.
     */
    static StandInServer jira;
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws IOException {
        jira = new JiraStandIn(StandInServer.sample("jira"), 0);
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    /**
     * The query is written unencoded, so callers may pass spaces and quotes in the JQL.
     */
    File connection(String pQuery, String... pLines) throws IOException {
        Path lFile = dir.resolve("query.jira");
        Files.writeString(lFile, "query=" + pQuery + "\nlogin=alice\npass=alice-token\n" + String.join("\n", pLines));
        return lFile.toFile();
    }

    static List<String> read(File pFile) throws IOException {
        ReaderObject lReader = (ReaderObject) new JiraReader().prototype();
        lReader.checks(pFile);
        lReader.open(pFile);
        List<String> lRows = new ArrayList<>();
        lRows.add(String.join("|", lReader.getColumnNames()));
        while (!lReader.eof()) {
            String lPosition = lReader.getPosition().getPosInFile();
            lRows.add(lPosition + ": " + Arrays.stream(lReader.read()).map(String::valueOf).collect(Collectors.joining("|")));
        }
        lReader.closeFile();
        return lRows;
    }

    @Test
    void readsTheIssuesOfAJqlQueryOverSeveralPagesWithMappedFields() throws IOException {
        // status and duedate are mapped through fieldMapping, and created by its key. Story
        // Points, Platforms, Reviewer and Target date are mapped by display name, and Risk by
        // cf[10003]. VERSION and Created print as six digits, a dot and four digits, Due as six
        // digits and empty for DEMO-2, and Target keeps its hyphens. Points prints 3 without a
        // decimal but keeps 5.5, and Platforms prints as a bracketed list, [] when empty. The JQL
        // leaves DEMO-4 out.
        assertEquals(List.of("ID|TITLE|TEXT|VERSION|POSITION|State|Due|Points|Risk|Platforms|Reviewer|Created|Target",
                "DEMO-1: DEMO-1|Login page|Description of login page.|260201.0931|" + jira.getUrl() + "/browse/DEMO-1|Open|260401|3|Low|[Web]|Carol|260101.0800|2026-03-11",
                "DEMO-2: DEMO-2|Password reset|Description of password reset.|260202.0932|" + jira.getUrl() + "/browse/DEMO-2|Done||5.5|High|[Web, Mobile]|Carol|260102.0800|2026-03-12",
                "DEMO-3: DEMO-3|Export to CSV|Description of export to csv.|260203.0933|" + jira.getUrl() + "/browse/DEMO-3|Open|260403|8|Medium|[]|Carol|260103.0800|2026-03-13"),
                read(connection(jira.getUrl() + "/issues/?jql=project%20=%20DEMO%20AND%20key%20!=%20DEMO-4",
                        "fieldMapping=status:State;duedate:Due", "Story Points=Points", "cf[10003]=Risk", "Platforms=Platforms",
                        "Reviewer=Reviewer", "created=Created", "Target date=Target")));
    }

    @Test
    void savedFilterWithJqlAndOrderByThenIdFilterAndLimit() throws IOException {
        // The saved filter and the added JQL both apply: only the High-priority issues DEMO-4 and
        // DEMO-1 remain, in descending key order.
        List<String> lRows = read(connection(jira.getUrl() + "/issues/?filter=10000&jql=priority = High ORDER BY key DESC"));
        assertEquals(List.of("DEMO-4", "DEMO-1"), lRows.subList(1, lRows.size()).stream().map(r -> r.split(":")[0]).toList());
        // With only ORDER BY added, the filter's own result comes back reversed, and DEMO-2 is not
        // in it.
        lRows = read(connection(jira.getUrl() + "/issues/?filter=10000&jql=ORDER BY key DESC"));
        assertEquals(List.of("DEMO-4", "DEMO-3", "DEMO-1"), lRows.subList(1, lRows.size()).stream().map(r -> r.split(":")[0]).toList());
        // The regex drops DEMO-1 from the open issues, and limit 2 stops after DEMO-3 and DEMO-4.
        lRows = read(connection(jira.getUrl() + "/issues/?jql=status = \"Open\"", "filterIdRegex=DEMO-[3-5]", "limit=2"));
        assertEquals(List.of("DEMO-3", "DEMO-4"), lRows.subList(1, lRows.size()).stream().map(r -> r.split(":")[0]).toList());
    }

    @Test
    void cloudPagesWithNextPageTokenAndPublicCalls() throws Exception {
        // deploymentType Cloud makes url2ApiVersion report 3, while the shared server reports 2.
        ObjectNode lData = StandInServer.sample("jira").put("deploymentType", "Cloud");
        try (StandInServer lCloud = new JiraStandIn(lData, 0)) {
            assertEquals(3, JiraVersionManager.url2ApiVersion(lCloud.getUrl()));
            // The client is called directly, and it must gather all four keys from the Cloud
            // server.
            List<JiraClient.Issue> lIssues = new TinyJiraClient().fetchWithParam(lCloud.getUrl() + "/issues/?jql=project = DEMO",
                    "alice", PassString.of("alice-token"));
            assertEquals(List.of("DEMO-1", "DEMO-2", "DEMO-3", "DEMO-4"), lIssues.stream().map(JiraClient.Issue::key).toList());
        }
        assertEquals(2, JiraVersionManager.url2ApiVersion(jira.getUrl()));
    }

    @Test
    void errorsAsTheReaderWordsThem() throws IOException {
        String lQuery = jira.getUrl() + "/issues/?jql=project = DEMO";
        File lWrongToken = connection(lQuery);
        // The file is overwritten with a wrong token. The message starts with "Field list HTTP
        // 401", so the failure comes from the field-list request and carries the server's body.
        Files.writeString(lWrongToken.toPath(), "query=" + lQuery + "\nlogin=alice\npass=wrong\n");
        assertEquals("Field list HTTP 401: {\"errorMessages\":[\"You are not authenticated. Authentication required to perform this operation.\"]}",
                assertThrows(IOException.class, () -> read(lWrongToken)).getMessage());
        assertEquals("Unknown field 'colour'. Please check that the connection file only maps valid fields.",
                assertThrows(IOException.class, () -> read(connection(lQuery, "colour=Colour"))).getMessage());
        // 'Title' is refused even though the system column is written TITLE.
        assertEquals("The field 'Title' is a Lanreren reserved system field. It cannot be mapped to a custom field. Please choose another name.",
                assertThrows(IOException.class, () -> read(connection(lQuery, "status=Title"))).getMessage());
        // An unknown field in the JQL fails at project access, and the server's own error text is
        // appended.
        assertEquals("Unable to access to the project. Please check the server URL is compliant: Field 'colour' does not exist or you do not have permission to view it.",
                assertThrows(IOException.class, () -> read(connection(jira.getUrl() + "/?jql=colour = red"))).getMessage());
        try (StandInServer lOther = new ConfluenceStandIn(StandInServer.sample("confluence"), 0)) {
            // A server that is not Jira fails with the same prefix, followed by the server URL.
            assertEquals("Unable to access to the project. Please check the server URL is compliant: " + lOther.getUrl(),
                    assertThrows(IOException.class, () -> read(connection(lOther.getUrl() + "/?jql=project = DEMO"))).getMessage());
        }
    }

    @Test
    void connectionDialog() throws IOException {
        // A file without a query line must fail in checks.
        Files.writeString(dir.resolve("empty.jira"), "login=alice\n");
        assertThrows(IOException.class, () -> new JiraReader().checks(dir.resolve("empty.jira").toFile()));
        JiraReader lReader = new JiraReader();
        // fieldMapping is followed by the fields that can be mapped one by one, in this order.
        assertArrayEquals(new String[] { "query", "login", "pass", "filterIdRegex", "limit", "fieldMapping", "status", "priority",
                "assignee", "reporter", "duedate", "issuetype", "project", "created", "updated", "resolution", "labels", "creator" },
                lReader.getCmsConnectionProperties().stream().map(PropertyDefinition::getID).toArray());
        assertEquals(16, lReader.getCmsIcon().getIconWidth());
    }
}
