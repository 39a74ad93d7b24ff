/*
 * Decides which Jira REST API version to call from serverInfo JSON: 3 when deploymentType is
 * "Cloud" in any letter case, else 2. url2ApiVersion fetches that JSON from the server's base URL,
 * while message2ApiVersion reads JSON already at hand using the same rule.
 */
package com.lanreren.reader.plug.jira;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanreren.util.helpers.ConnectionHelper;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class JiraVersionManager {

    public static int url2ApiVersion(String jiraBaseUrl) throws Exception {
        HttpClient client = ConnectionHelper.client(3);

        String url = jiraBaseUrl.endsWith("/")
                ? jiraBaseUrl + "rest/api/2/serverInfo"
                : jiraBaseUrl + "/rest/api/2/serverInfo";

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/json")
                .GET()
                .build();

        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status but 200, redirects included, fails here with the response body in the
        // message, before any parsing.
        if (res.statusCode() != HttpURLConnection.HTTP_OK) {
            throw new RuntimeException("HTTP " + res.statusCode() + ": " + res.body());
        }

        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = mapper.readTree(res.body());

        // Cloud deployments use API version 3, others version 2
        String deploymentType = json.path("deploymentType").asText("Server");
        return "Cloud".equalsIgnoreCase(deploymentType) ? 3 : 2;
    }

    public static int message2ApiVersion(String jsonHealthMessage) throws JacksonException, JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = mapper.readTree(jsonHealthMessage);

        // When deploymentType is absent, "Server" is used, so the result is 2.
        String deploymentType = json.path("deploymentType").asText("Server");
        return "Cloud".equalsIgnoreCase(deploymentType) ? 3 : 2;
    }
}
