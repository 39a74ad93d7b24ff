/* Stand-in for a Jira server (no registry serves Jira): serves the JSON data file that holds its database. */
package com.lanreren.stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Jira's REST calls that the Jira reader makes: serverInfo, field, search (Server, API 2, startAt paging) and
 * search/jql (Cloud, API 3, nextPageToken paging). JQL: {@code field = value}, {@code field != value}, AND,
 * parentheses, {@code filter = N} and a trailing ORDER BY.
 */
public final class JiraStandIn extends StandInServer {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\"[^\"]*\"|'[^']*'|!=|=|\\(|\\)|[^\\s=!()]+)");

    public JiraStandIn(ObjectNode pData, int pPort) throws IOException {
        super(pData, pPort, "/");
    }

    @Override
    protected void handle(HttpExchange pExchange, String pPath) throws IOException {
        // serverInfo answers without credentials only under API 2 and latest, whereas Jira Cloud
        // also serves it under API 3.
        if (pPath.matches("rest/api/(2|latest)/serverInfo")) {
            ObjectNode lInfo = JSON.createObjectNode().put("version", data.path("version").asText())
                    .put("deploymentType", data.path("deploymentType").asText()).put("baseUrl", getUrl());
            send(pExchange, 200, lInfo);
        } else if (!authorized(pExchange)) {
            send(pExchange, 401, error("You are not authenticated. Authentication required to perform this operation."));
        } else if (pPath.equals("rest/api/latest/field")) {
            send(pExchange, 200, data.path("fields"));
        } else if (pPath.equals("rest/api/2/search") || pPath.equals("rest/api/3/search/jql")) {
            // Only a JSON POST body is read, whereas Jira also takes GET searches with query
            // parameters.
            search(pExchange, JSON.readTree(pExchange.getRequestBody()), pPath.startsWith("rest/api/3"));
        } else {
            send(pExchange, 404, error("Not found: " + pPath));
        }
    }

    private boolean authorized(HttpExchange pExchange) {
        String lHeader = pExchange.getRequestHeaders().getFirst("Authorization");
        String[] lBasic = basicAuth(pExchange);
        if (lBasic != null) {
            return lBasic.length == 2 && hasUser(lBasic[0], "token", lBasic[1]);
        }
        if (lHeader != null && lHeader.startsWith("Bearer ")) {
            for (JsonNode lUser : data.path("users")) {
                if (lUser.path("token").asText().equals(lHeader.substring(7))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void search(HttpExchange pExchange, JsonNode pBody, boolean pCloud) throws IOException {
        List<JsonNode> lIssues;
        try {
            lIssues = select(pBody.path("jql").asText(""));
        } catch (IllegalArgumentException e) {
            send(pExchange, 400, error(e.getMessage()));
            return;
        }
        int lStart = pCloud ? pBody.path("nextPageToken").asInt(0) : pBody.path("startAt").asInt(0);
        int lMax = Math.min(pBody.path("maxResults").asInt(50), data.path("pageSize").asInt(50));
        ObjectNode lAnswer = JSON.createObjectNode();
        ArrayNode lPage = lAnswer.putArray("issues");
        for (int i = lStart; i < Math.min(lIssues.size(), lStart + lMax); i++) {
            ObjectNode lIssue = lPage.addObject().put("key", lIssues.get(i).path("key").asText());
            ObjectNode lFields = lIssue.putObject("fields");
            // With no fields list the issue gets an empty fields object, whereas Jira Server then
            // returns its navigable fields; the issue's id and self are never sent.
            for (JsonNode lAsked : pBody.path("fields")) {
                JsonNode lValue = lIssues.get(i).path("fields").get(lAsked.asText());
                if (lValue != null) {
                    lFields.set(lAsked.asText(), lValue);
                }
            }
        }
        int lNext = lStart + lPage.size();
        if (pCloud) {
            lAnswer.put("isLast", lNext >= lIssues.size());
            if (lNext < lIssues.size()) {
                // The token is the plain start index, whereas Jira's nextPageToken is opaque.
                lAnswer.put("nextPageToken", Integer.toString(lNext));
            }
        } else {
            lAnswer.put("startAt", lStart).put("maxResults", lMax).put("total", lIssues.size());
        }
        send(pExchange, 200, lAnswer);
    }

    /** The issues a JQL query selects, in its order. */
    List<JsonNode> select(String pJql) {
        Matcher lOrder = Pattern.compile("(?i)\\s*\\border\\s+by\\s+(\\S+)(?:\\s+(asc|desc))?\\s*$").matcher(pJql);
        String lWhere = lOrder.find() ? pJql.substring(0, lOrder.start()) : pJql;
        List<String> lTokens = new ArrayList<>();
        Matcher lToken = TOKEN.matcher(lWhere);
        while (lToken.lookingAt()) {
            lTokens.add(lToken.group(1));
            lToken.region(lToken.end(), lWhere.length());
        }
        Predicate<JsonNode> lFilter = lTokens.isEmpty() ? i -> true : parse(lTokens);
        List<JsonNode> lIssues = new ArrayList<>();
        data.path("issues").forEach(i -> {
            if (lFilter.test(i)) {
                lIssues.add(i);
            }
        });
        if (lOrder.find(0)) {
            String lId = field(lOrder.group(1));
            Comparator<JsonNode> lBy = Comparator.comparing(i -> sortKey(lId, i));
            lIssues.sort("desc".equalsIgnoreCase(lOrder.group(2)) ? lBy.reversed() : lBy);
        }
        return lIssues;
    }

    private static String sortKey(String pId, JsonNode pIssue) {
        String lText = pId.equals("issuekey") ? pIssue.path("key").asText() : texts(pIssue.path("fields").path(pId)).stream().findFirst().orElse("");
        // numbers in the text compare by value: DEMO-2 before DEMO-10
        return Pattern.compile("\\d+").matcher(lText).replaceAll(m -> String.format("%012d", Long.parseLong(m.group())));
    }

    /** AND-joined clauses and parenthesised groups; the tokens are consumed. */
    private Predicate<JsonNode> parse(List<String> pTokens) {
        Predicate<JsonNode> lAll = clause(pTokens);
        // At the top level, tokens after a clause that are not AND, such as OR, are left unread
        // and so ignored, whereas Jira accepts OR.
        while (!pTokens.isEmpty() && pTokens.get(0).equalsIgnoreCase("AND")) {
            pTokens.remove(0);
            lAll = lAll.and(clause(pTokens));
        }
        return lAll;
    }

    private Predicate<JsonNode> clause(List<String> pTokens) {
        if (pTokens.size() > 0 && pTokens.get(0).equals("(")) {
            pTokens.remove(0);
            Predicate<JsonNode> lGroup = parse(pTokens);
            if (pTokens.isEmpty() || !pTokens.remove(0).equals(")")) {
                throw new IllegalArgumentException("Error in the JQL Query: expecting ')'.");
            }
            return lGroup;
        }
        if (pTokens.size() < 3 || !pTokens.get(1).matches("!?=")) {
            throw new IllegalArgumentException("Error in the JQL Query: " + String.join(" ", pTokens));
        }
        String lName = pTokens.remove(0);
        boolean lEquals = pTokens.remove(0).equals("=");
        String lValue = pTokens.remove(0).replaceAll("^[\"']|[\"']$", "");
        if (lName.equalsIgnoreCase("filter")) {
            JsonNode lSaved = data.path("filters").get(lValue);
            if (lSaved == null) {
                throw new IllegalArgumentException("The value '" + lValue + "' does not exist for the field 'filter'.");
            }
            List<JsonNode> lSelected = select(lSaved.asText());
            return i -> lSelected.contains(i) == lEquals;
        }
        String lId = field(lName);
        return i -> {
            List<String> lTexts = lId.equals("issuekey") ? List.of(i.path("key").asText()) : texts(i.path("fields").path(lId));
            // Here != also matches issues whose field is empty, unlike Jira, whose != leaves out
            // empty fields.
            return lTexts.stream().anyMatch(lValue::equalsIgnoreCase) == lEquals;
        };
    }

    /** The id of the field that JQL names, by clause name, id or name. */
    private String field(String pName) {
        for (JsonNode lField : data.path("fields")) {
            boolean lClause = false;
            for (JsonNode lClauseName : lField.path("clauseNames")) {
                lClause |= lClauseName.asText().equalsIgnoreCase(pName);
            }
            if (lClause || lField.path("id").asText().equalsIgnoreCase(pName) || lField.path("name").asText().equalsIgnoreCase(pName)) {
                return lField.path("id").asText();
            }
        }
        throw new IllegalArgumentException("Field '" + pName + "' does not exist or you do not have permission to view it.");
    }

    /** The texts a field value matches: itself, or an object's name, key, value, displayName or id, for each item of an array. */
    private static List<String> texts(JsonNode pValue) {
        List<String> lTexts = new ArrayList<>();
        for (JsonNode lItem : pValue.isArray() ? pValue : List.of(pValue)) {
            if (lItem.isValueNode()) {
                lTexts.add(lItem.asText());
            }
            for (String lKey : List.of("name", "key", "value", "displayName", "id")) {
                if (lItem.has(lKey)) {
                    lTexts.add(lItem.get(lKey).asText());
                }
            }
        }
        return lTexts;
    }
}
