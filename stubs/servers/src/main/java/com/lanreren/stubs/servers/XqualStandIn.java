/* Stand-in for an XQual XStudio server (no registry serves it): serves the JSON data file that holds its database. */
package com.lanreren.stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** XStudio's API commands that the XQual reader sends, under the data's context path (such as /xqual). */
public final class XqualStandIn extends StandInServer {

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public XqualStandIn(ObjectNode pData, int pPort) throws IOException {
        super(pData, pPort, pData.path("context").asText("/xqual"));
    }

    @Override
    protected void handle(HttpExchange pExchange, String pPath) throws IOException {
        Map<String, String> lParams = query(pExchange);
        String lCommand = lParams.getOrDefault("command", "");
        String lCookie = pExchange.getRequestHeaders().getFirst("Cookie");
        if (!pPath.equals("/api")) {
            send(pExchange, 404, JSON.createObjectNode().put("message", "No page " + pPath));
        } else if (lCommand.equals("getInfo")) {
            send(pExchange, 200, JSON.createObjectNode().put("version", data.path("version").asText()));
        } else if (lCommand.equals("authenticate")) {
            if (hasUser(lParams.get("username"), "password", lParams.get("password"))) {
                String lSession = UUID.randomUUID().toString();
                sessions.add(lSession);
                pExchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + lSession + "; Path=/; HttpOnly");
                send(pExchange, 200, JSON.createObjectNode().put("result", "success"));
            } else {
                send(pExchange, 401, JSON.createObjectNode().put("message", "Wrong username or password"));
            }
        } else if (lCookie == null || !sessions.contains(lCookie.replaceFirst(".*JSESSIONID=([^;]*).*", "$1"))) {
            send(pExchange, 401, JSON.createObjectNode().put("message", "Not authenticated"));
        } else {
            JsonNode lAnswer = answer(lCommand, lParams);
            if (lAnswer == null) {
                send(pExchange, 404, JSON.createObjectNode().put("message", "Unknown item or command"));
            } else {
                send(pExchange, 200, lAnswer);
            }
        }
    }

    /** The answer of a command, or null for an unknown command or id. */
    private JsonNode answer(String pCommand, Map<String, String> pParams) {
        String lRequirement = pParams.get("requirementId");
        String lTest = pParams.get("testId");
        return switch (pCommand) {
        case "getTestTypes" -> data.path("testTypes");
        case "getRequirementsTree" -> data.path("requirementsTree");
        case "getTestsTree" -> data.path("testsTree");
        case "getRequirementDetails" -> details(data.path("requirements").get(String.valueOf(lRequirement)));
        case "getTestDetails" -> details(data.path("tests").get(String.valueOf(lTest)));
        case "getRequirementRevisions" -> revisions(data.path("requirements").get(String.valueOf(lRequirement)));
        case "getTestRevisions" -> revisions(data.path("tests").get(String.valueOf(lTest)));
        case "getTestLinkedRequirements" -> linked(data.path("tests").get(pParams.get("testIds")));
        default -> null;
        };
    }

    private static JsonNode details(JsonNode pItem) {
        if (pItem == null) {
            return null;
        }
        ObjectNode lAnswer = JSON.createObjectNode();
        ArrayNode lItems = lAnswer.putObject("form").putArray("formItem");
        lItems.addObject().put("name", "Description").put("content", pItem.path("description").asText());
        if (pItem.has("prerequisites")) {
            lItems.addObject().put("name", "Prerequisites").put("content", pItem.path("prerequisites").asText());
        }
        for (String lName : new String[] { "Type", "Status", "Priority" }) {
            lItems.addObject().put("name", lName).put("value", pItem.path(lName.toLowerCase()).asText());
        }
        return lAnswer;
    }

    /** The revisions, the newest tagged LATEST. */
    private static JsonNode revisions(JsonNode pItem) {
        if (pItem == null) {
            return null;
        }
        ObjectNode lAnswer = JSON.createObjectNode();
        ArrayNode lObjects = lAnswer.putObject("objects").putArray("object");
        JsonNode lRevisions = pItem.path("revisions");
        for (int i = 0; i < lRevisions.size(); i++) {
            lObjects.addObject().put("revision", lRevisions.get(i).asText()).put("timeTag", i == lRevisions.size() - 1 ? "LATEST" : "");
        }
        return lAnswer;
    }

    /** list.object: an array, a single object when one requirement is linked, absent when none. */
    private static JsonNode linked(JsonNode pTest) {
        if (pTest == null) {
            return null;
        }
        ObjectNode lAnswer = JSON.createObjectNode();
        JsonNode lCovers = pTest.path("covers");
        if (lCovers.size() == 1) {
            lAnswer.putObject("list").putObject("object").put("id", lCovers.get(0).asText());
        } else if (lCovers.size() > 1) {
            ArrayNode lObjects = lAnswer.putObject("list").putArray("object");
            lCovers.forEach(c -> lObjects.addObject().put("id", c.asText()));
        }
        return lAnswer;
    }
}
