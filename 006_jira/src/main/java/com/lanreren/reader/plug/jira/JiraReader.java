package com.lanreren.reader.plug.jira;

import com.lanreren.reader.common.api.CmsPlugin;
import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.reader.common.api.Reader;
import com.lanreren.reader.common.api.ReaderObject;
import com.lanreren.reader.common.implement.cms.ConnectionFile;
import com.lanreren.reader.common.implement.cms.FieldMapping;
import com.lanreren.reader.common.implement.position.UrlPosition;
import com.lanreren.shared.StandardAttributes;
import com.lanreren.util.lang.NetworkAccessLockedException;
import com.lanreren.util.plugin.PluginInterface;
import com.lanreren.util.project.PassString;
import com.lanreren.util.project.PropertyDefinition;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jspecify.annotations.NonNull;

/**
 * The JiraReader class is responsible for querying the Jira REST API using the properties defined in the connection file.
 * It retrieves issues from Jira and maps them to a structured format suitable for further processing.
 */
public class JiraReader implements ReaderObject, PluginInterface, CmsPlugin {
    /**
     * Path of the Jira server-info endpoint; JiraVersionManager appends the same path to a base
     * URL.
     */
    private static final String REST_API_SUFFIX = "/rest/api/2/serverInfo";

    private ConnectionFile connect;
    private List<JiraClient.Issue> issues;
    private FieldMapping<JiraClient.Issue> mapping;

    /**
     * Zero-based index of the next issue read() returns; eof() is true once it reaches the issue
     * count.
     */
    private int index;

    /**
     * Opens and initializes the querying process using the provided file.
     *
     * @param pFile The file containing connection and query information.
     * @throws IOException if an I/O error occurs while opening the file or querying the API.
     */
    @Override
    public void open(File pFile) throws IOException {
        // Created before the try so the 404 branch below can report connect.getUrl(); failures
        // here reach the caller as thrown, without the message translation below.
        connect = ConnectionFile.create(pFile, REST_API_SUFFIX);
        try {
            // connect by client
            JiraClient client = new TinyJiraClient();
            client.connect(connect);
            issues = client.fetchConnectionQueryUrl();

            // standard column mappings
            mapping = new FieldMapping<>();
            mapping.addStandardField(i -> i.key(), StandardAttributes.ID);
            mapping.addStandardField(i -> i.summary(), StandardAttributes.TITLE);
            mapping.addStandardField(i -> i.description(), StandardAttributes.TEXT);
            mapping.addStandardField(i -> emptyOrInstant(i.updated()), StandardAttributes.VERSION);
            mapping.addStandardField(i -> getIssueLink(i), StandardAttributes.POSITION);

            // custom column mappings
            List<ConnectionFile.@NonNull Mapping> connectMapping = connect.getMapping();
            if (connectMapping != null) {
                // Each lambda assigned here captures the field and mapping of its own loop pass,
                // because both are declared inside the loop.
                Function<JiraClient.Issue, Object> func;
                for (ConnectionFile.Mapping m : connectMapping) {
                    // A null result and a NoSuchElementException (caught below) both end in the
                    // same "Unknown field" message.
                    JiraClient.FieldInfo field = client.resolveCustomField(m.from());
                    if (field == null) {
                        // unknown or not mapped field
                        throw new IOException(String.format("Unknown field '%s'. Please check that the connection file only maps valid fields.", m.from()));
                    }
                    StandardAttributes std = StandardAttributes.from(m.to());
                    // Only system attributes are refused; a target that names a non-system
                    // standard attribute is accepted.
                    if (std != null && std.isSystem()) {
                        // alias is muting an existing system field
                        throw new IOException(String.format("The field '%s' is a Lanreren reserved system field. It cannot be mapped to a custom field. Please choose another name.", m.to()));
                    }
                    // Matching ignores case. Names without a case here, such as "updated",
                    // "resolution", "labels" and "creator", fall to the custom-field lookup under
                    // the resolved field name.
                    func = switch (m.from().toLowerCase()) { // map to new field
                        case "status" -> i -> emptyOrText(i.status());
                        case "priority" -> i -> emptyOrText(i.priority());
                        case "assignee" -> i -> emptyOrText(i.assignee());
                        case "reporter" -> i -> emptyOrText(i.reporter());
                        case "duedate" -> i -> emptyOrDate(i.duedate());
                        case "issuetype" -> i -> emptyOrText(i.issuetype());
                        case "project" -> i -> emptyOrText(i.project());
                        case "created" -> i -> emptyOrInstant(i.created());
                        // any other field is looked up among the custom fields
                        default -> i -> {
                            // Instant values use the same "yyMMdd.HHmm" format as the VERSION
                            // column; any other non-null value uses toString(), and a missing
                            // value gives "".
                            Object value = i.customFields().get(field.name());
                            if (value instanceof Instant) {
                                return emptyOrInstant((Instant) value);
                            } else if (value != null) {
                                return value.toString();
                            } else {
                                return "";
                            }
                        };
                    };
                    mapping.addCustomField(func, m.to());
                }
            }
        } catch (JiraClient.HttpException e) {
            // Only these four status codes get a user-facing message; any other code rethrows the
            // original exception.
            switch (e.getStatusCode()) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    throw new IOException(String.format("Unable to access to the project. Please check the server URL is compliant: %s", e.getMessage()));
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new IOException(String.format("Wrong login, wrong password or wrong API key."));
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new IOException(String.format("Access to the query is not granted for the user: %s.", e.getMessage()));
                case HttpURLConnection.HTTP_NOT_FOUND:
                    // A 404 is reported as an unsupported query, so the message shows the
                    // connection URL rather than the server's reply.
                    throw new IOException(String.format("Query syntax '%s' is not supported.", connect.getUrl()));
            }
            throw e;
        } catch (NoSuchElementException e) {
            throw new IOException(String.format("Unknown field '%s'. Please check that the connection file only maps valid fields.", e.getMessage()));
        } catch (ConnectException e) {
            throw new IOException(String.format("Unable to access to the project. Please check the server URL is compliant: %s", e.getMessage()));
        } catch (NetworkAccessLockedException e) {
            throw e;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Wrapping drops the interrupt, so the thread's interrupt flag is set again first.
                Thread.currentThread().interrupt();
            }
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Converts a LocalDate to a formatted string or returns an empty string if the date is null.
     * <p>
     * This method formats the date as "yyMMdd" using the system's default time zone.
     * If the date is null, it returns an empty string.
     * </p>
     *
     * @param date The LocalDate to be formatted, or null.
     * @return A string representation of the date in the format "yyMMdd", or an empty string if the date is null.
     */
    private Object emptyOrDate(LocalDate date) {
        if (date == null) {
            return "";
        }
        // The pattern has no zone field, so the date prints as given, e.g. 2024-03-07 gives
        // "240307".
        DateTimeFormatter formatter = DateTimeFormatter
                .ofPattern("yyMMdd")
                .withZone(ZoneId.systemDefault());
        return formatter.format(date);
    }

    /**
     * Converts an Instant to a formatted string or returns an empty string if the instant is null.
     * <p>
     * This method formats the instant as "yyMMdd.HHmm" using the system's default time zone.
     * If the instant is null, it returns an empty string.
     * </p>
     *
     * @param instant The Instant to be formatted, or null.
     * @return A string representation of the instant in the format "yyMMdd.HHmm", or an empty string if the instant is null.
     */
    private String emptyOrInstant(Instant instant) {
        if (instant == null) {
            return "";
        }
        // An Instant has no calendar fields, so the zone is required for formatting. It is the
        // host's default zone: 2024-03-07T14:05Z gives "240307.1405" on a UTC host, and another
        // text elsewhere.
        DateTimeFormatter formatter = DateTimeFormatter
                .ofPattern("yyMMdd.HHmm")
                .withZone(ZoneId.systemDefault());
        return formatter.format(instant);
    }

    /**
     * Returns the trimmed string if non-null, otherwise returns an empty string.
     *
     * @param value The string to process.
     * @return The trimmed string or an empty string if input is null.
     */
    private String emptyOrText(String value) {
        if (value == null) return "";
        return value.trim();
    }

    /**
     * Closes the file and resets internal state.
     * <p>
     * This method clears the connection, the issues and the mapping, and resets the index.
     * </p>
     *
     * @throws IOException if an I/O error occurs while closing the file.
     */
    @Override
    public void closeFile() throws IOException {
        // soft internal state
        connect = null;
        // Until open() runs again, eof(), read(), getFile(), getPosition() and getColumnNames()
        // dereference these null fields.
        index = 0;
        issues = null;
        mapping = null;
    }

    /**
     * Returns a new instance of the JiraReader.
     *
     * @return A new JiraReader instance.
     */
    @Override
    public Reader prototype() {
        return new JiraReader();
    }

    /**
     * Returns the file extensions this reader can handle.
     *
     * @return An array of supported file extensions.
     */
    @Override
    public String[] getExtensions() {
        return new String[]{"jira"};
    }

    /**
     * Returns the file associated with this reader instance.
     *
     * @return The file associated with this reader instance.
     */
    @Override
    public File getFile() {
        return connect.getFile();
    }

    /**
     * Checks if the end of the file has been reached.
     *
     * @return True if the end of the file is reached, false otherwise.
     */
    @Override
    public boolean eof() {
        return index >= issues.size();
    }

    /**
     * Before eof this points at the issue the next read() returns, because index has not advanced
     * yet. After eof it is record 0 with no issue link.
     */
    @Override
    public PositionInterface getPosition() throws IOException {
        if (eof()) {
            // if EOF() reached then last block has been closed
            return new UrlPosition(connect.getFile(), 0);// absolute
        } else {
            JiraClient.Issue issue = issues.get(index);
            // URI.create throws IllegalArgumentException if the server and key do not form a valid
            // URI.
            return new UrlPosition(connect.getFile(), index, URI.create(getIssueLink(issue)), issue.key());
        }
    }

    /**
     * Reads the next issue as a record.
     *
     * @return An array of objects representing the values of the record.
     * @throws IOException if an I/O error occurs while reading the issue.
     */
    @Override
    public Object[] read() throws IOException {
        // No bounds check: the caller must test eof() first, or get IndexOutOfBoundsException. The
        // post-increment moves to the next issue only after this one is fetched.
        JiraClient.Issue issue = issues.get(index++);
        return mapping.getColumnValues(issue);
    }

    /**
     * Returns the column names of the records.
     *
     * @return An array of strings representing the column names.
     */
    @Override
    public String[] getColumnNames() {
        return mapping.getColumnNames();
    }

    /**
     * Constructs the full URL to a Jira issue.
     *
     * @param pIssue The Jira issue.
     * @return The full URL to the Jira issue.
     */
    private String getIssueLink(JiraClient.Issue pIssue) {
        String key = pIssue.key();
        return String.format("%s/browse/%s", connect.getServer(), key);
    }

// CmsPlugin conformance

    /**
     * Checks the connection file by loading it.
     *
     * @param pFile The file containing the properties.
     * @throws IOException                   If an I/O error occurs.
     * @throws UnsupportedOperationException If the file cannot be handled.
     */
    @Override
    public void checks(File pFile) throws IOException, UnsupportedOperationException {
        // Uses the same field as open(), so calling this replaces the connection that getFile()
        // and getIssueLink() use.
        connect = ConnectionFile.create(pFile, REST_API_SUFFIX);
    }

    /**
     * Gets the name of the CMS.
     *
     * @return The name of the CMS.
     */
    @Override
    public String getCmsName() {
        return "Jira";
    }

    /**
     * Gets the icon for the CMS.
     *
     * @return The icon for the CMS.
     */
    @Override
    public Icon getCmsIcon() {
        // The icon must be at the classpath root of this class's loader.
        return new ImageIcon(JiraReader.class.getResource("/plugin-jira-icon-16x16.png"));
    }

    /**
     * Gets the connection properties for the CMS.
     *
     * @return A list of connection properties for the CMS.
     */
    @Override
    public List<PropertyDefinition> getCmsConnectionProperties() {

        // main settings
        URI defaultServer = URI.create("https://your_domain/browse/your_project?jql=your_jql");
        String defaultLogin = "";
        PassString defaultPass = PassString.EMPTY;

        // assemble
        ArrayList<PropertyDefinition> props = ConnectionFile.Content.getCmsMainSettings(defaultServer, defaultLogin, defaultPass);

        // system fields mapping
        List<String> fields = List.of(
                "status",
                "priority",
                "assignee",
                "reporter",
                "duedate",
                "issuetype",
                "project",
                "created",
                "updated",
                "resolution",
                "labels",
                "creator");
        String format = "[Facultative]\nEnter the field name in Lanreren to present the value of %s field in Jira project. If empty this field is not loaded from Jira.";
        for (String f : fields) {
            // The default value "" leaves the field unmapped, as the help text states.
            PropertyDefinition prop = PropertyDefinition.of(f, String.format("Mapping for %s", f), String.format(format, f), "");
            props.add(prop);
        }

        return props;
    }

    /**
     * Gets the URI for the help page of the CMS.
     *
     * @return The URI for the help page of the CMS.
     */
    @Override
    public URI getCmsHelpPage() {
        return URI.create("https://docs.vendor.example/manual/ref_input_formats.html#jira-reader");
    }
}
