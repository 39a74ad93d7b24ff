/* Stand-in for a Confluence server (no registry serves Confluence): serves the JSON data file that holds its database. */
package com.lanreren.stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Confluence's content list: GET /rest/api/content, a batch of pageSize pages (25 unless the data sets it) from start,
 * with a next link while more follow; for a user with its password, or anonymous when the data allows it.
 */
public final class ConfluenceStandIn extends StandInServer {

    public ConfluenceStandIn(ObjectNode pData, int pPort) throws IOException {
        super(pData, pPort, "/");
    }

    @Override
    protected void handle(HttpExchange pExchange, String pPath) throws IOException {
        String[] lUser = basicAuth(pExchange);
        if (!pPath.equals("rest/api/content")) {
            send(pExchange, 404, JSON.createObjectNode().put("message", "No content at " + pPath));
        } else if (lUser != null && (lUser.length < 2 || !hasUser(lUser[0], "password", lUser[1]))) {
            send(pExchange, 401, JSON.createObjectNode().put("message", "Basic authentication failed"));
        } else if (lUser == null && !data.path("anonymous").asBoolean()) {
            send(pExchange, 403, JSON.createObjectNode().put("message", "Anonymous access is not permitted"));
        } else {
            Map<String, String> lQuery = query(pExchange);
            int lStart = Integer.parseInt(lQuery.getOrDefault("start", "0"));
            int lLimit = Integer.parseInt(lQuery.getOrDefault("limit", data.path("pageSize").asText("25")));
            // This stub always fills body and version, whatever expand asks, and omits start,
            // limit and size; Confluence sends those three fields and adds body and version only
            // when expand requests them.
            ObjectNode lAnswer = JSON.createObjectNode();
            ArrayNode lResults = lAnswer.putArray("results");
            for (int i = lStart; i < Math.min(lStart + lLimit, data.path("pages").size()); i++) {
                JsonNode lPage = data.path("pages").get(i);
                ObjectNode lResult = lResults.addObject().put("id", lPage.path("id").asText()).put("title", lPage.path("title").asText());
                lResult.putObject("body").putObject("storage").put("value", lPage.path("storage").asText());
                lResult.putObject("version").put("number", lPage.path("version").asInt());
                lResult.putObject("_links").put("webui", lPage.path("webui").asText());
            }
            ObjectNode lLinks = lAnswer.putObject("_links").put("base", getUrl() + data.path("basePath").asText());
            if (lStart + lLimit < data.path("pages").size()) {
                lLinks.put("next", "/rest/api/content?expand=" + lQuery.get("expand") + "&limit=" + lLimit + "&start=" + (lStart + lLimit));
            }
            send(pExchange, 200, lAnswer);
        }
    }
}
