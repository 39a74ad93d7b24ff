package com.lanreren.reader.plug.jira;

import com.lanreren.reader.common.implement.cms.ConnectionFile;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Contract of the Jira client used by the reader. connect returns the concrete TinyJiraClient and
 * never null. resolveCustomField returns null for an unknown name, while fetchConnectionQueryUrl
 * throws NoSuchElementException for an unknown requested field.
 */
public interface JiraClient {

    /**
     * Connects to the Jira instance using the given connection file.
     *
     * @param pFileConnect The connection file containing the connection details.
     * @throws Exception if an error occurs during the connection.
     */
    @NonNull
    TinyJiraClient connect(ConnectionFile pFileConnect) throws Exception;

    /**
     * Fetches the issues that match the query URL.
     *
     * @return A list of issues.
     * @throws NoSuchElementException  if a requested field is unknown.
     * @throws InterruptedException if the fetch operation is interrupted.
     * @throws IOException          if an I/O error occurs.
     */
    @NonNull
    List<Issue> fetchConnectionQueryUrl() throws NoSuchElementException, InterruptedException, IOException;

    /**
     * Resolves a custom field by its name.
     *
     * @param name The name of the custom field to resolve.
     * @return A {@link FieldInfo} object if the field is found, otherwise {@code null}.
     */
    @Nullable
    FieldInfo resolveCustomField(String name);

    /**
     * An exception representing an HTTP error from a data source API.
     */
    @SuppressWarnings("serial")
    class HttpException extends RuntimeException {
        /**
         * The HTTP status of the failed response, kept apart from the message so callers can
         * branch on it. The exception is unchecked, so no method here declares it, and callers
         * must catch it by name.
         */
        private final int statusCode;

        /**
         * Constructs a new {@code HttpException} with the given status code and message.
         *
         * @param newStatusCode The HTTP status code of the response.
         * @param message       The detail message.
         */
        public HttpException(int newStatusCode, String message) {
            super(message);
            this.statusCode = newStatusCode;
        }

        /**
         * Returns the HTTP status code.
         *
         * @return The HTTP status code.
         */
        public int getStatusCode() {
            return this.statusCode;
        }
    }

    /**
     * A record representing information about a custom field.
     *
     * @param name  The name of the field.
     * @param id    The ID of the field.
     * @param type  The type of the field.
     * @param items The items of the field.
     */
    record FieldInfo(String name, String id, String type, String items) {
    }

    /**
     * A record representing a Jira issue.
     *
     * @param key          The key of the issue.
     * @param summary      The summary of the issue.
     * @param description  The description of the issue.
     * @param status       The status of the issue.
     * @param assignee     The assignee of the issue.
     * @param created      The creation date of the issue.
     * @param updated      The last update date of the issue.
     * @param duedate      The due date of the issue.
     * @param priority     The priority of the issue.
     * @param reporter     The reporter of the issue.
     * @param issuetype    The type of the issue.
     * @param project      The project of the issue.
     * @param customFields A map of custom fields and their values.
     */
    record Issue(
            String key,
            String summary,
            String description,
            String status,
            String assignee,
            Instant created,
            Instant updated,
            LocalDate duedate,
            String priority,
            String reporter,
            String issuetype,
            String project,
            HashMap<String, Object> customFields
    ) {
    }
}
