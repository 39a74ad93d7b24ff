/* Stand-in for the Jira, Confluence and XQual servers (no registry serves them): the part the three share. */
package com.lanreren.stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 that serves a JSON data file holding its database; every answer is computed from
 * the request and that data.
 * <p>
 * Start: {@code StandInServer jira|confluence|xqual PORT [DATA.json]} (without a data file, the bundled sample).
 */
public abstract class StandInServer implements AutoCloseable {

    static final ObjectMapper JSON = new ObjectMapper();

    protected final ObjectNode data;
    private final HttpServer server;

    protected StandInServer(ObjectNode pData, int pPort, String pContext) throws IOException {
        data = pData;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
        server.createContext(pContext, exchange -> {
            try (exchange) {
                handle(exchange, exchange.getRequestURI().getPath().substring(pContext.length()));
            } catch (RuntimeException e) {
                send(exchange, 500, error(e.toString()));
            }
        });
        server.start();
    }

    /** Answers a request; pPath is the path below the context. */
    protected abstract void handle(HttpExchange pExchange, String pPath) throws IOException;

    /** The bundled sample data of a stand-in: jira, confluence or xqual. */
    public static ObjectNode sample(String pName) throws IOException {
        try (InputStream lIn = StandInServer.class.getResourceAsStream("/stand-ins/" + pName + ".json")) {
            return (ObjectNode) JSON.readTree(lIn);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static void send(HttpExchange pExchange, int pStatus, JsonNode pBody) throws IOException {
        byte[] lBytes = JSON.writeValueAsBytes(pBody);
        pExchange.getResponseHeaders().set("Content-Type", "application/json");
        pExchange.sendResponseHeaders(pStatus, lBytes.length);
        pExchange.getResponseBody().write(lBytes);
    }

    /** A Jira-like error body. */
    static ObjectNode error(String pMessage) {
        ObjectNode lError = JSON.createObjectNode();
        lError.putArray("errorMessages").add(pMessage);
        return lError;
    }

    static Map<String, String> query(HttpExchange pExchange) {
        Map<String, String> lParams = new HashMap<>();
        String lQuery = pExchange.getRequestURI().getRawQuery();
        if (lQuery != null) {
            for (String lParam : lQuery.split("&")) {
                String[] lNameValue = lParam.split("=", 2);
                lParams.put(lNameValue[0], lNameValue.length < 2 ? "" : URLDecoder.decode(lNameValue[1], StandardCharsets.UTF_8));
            }
        }
        return lParams;
    }

    /** user:password of a Basic authorization header, or null. */
    static String[] basicAuth(HttpExchange pExchange) {
        String lHeader = pExchange.getRequestHeaders().getFirst("Authorization");
        if (lHeader == null || !lHeader.startsWith("Basic ")) {
            return null;
        }
        return new String(Base64.getDecoder().decode(lHeader.substring(6)), StandardCharsets.UTF_8).split(":", 2);
    }

    /** True when a user of the data has that name and that value in the given field. */
    boolean hasUser(String pName, String pSecretField, String pSecret) {
        for (JsonNode lUser : data.path("users")) {
            if (lUser.path("name").asText().equals(pName) && lUser.path(pSecretField).asText().equals(pSecret)) {
                return true;
            }
        }
        return false;
    }

    public static StandInServer start(String pKind, ObjectNode pData, int pPort) throws IOException {
        return switch (pKind) {
        case "jira" -> new JiraStandIn(pData, pPort);
        case "confluence" -> new ConfluenceStandIn(pData, pPort);
        case "xqual" -> new XqualStandIn(pData, pPort);
        default -> throw new IllegalArgumentException("jira, confluence or xqual: " + pKind);
        };
    }

    public static void main(String[] pArgs) throws IOException {
        ObjectNode lData = pArgs.length > 2 ? (ObjectNode) JSON.readTree(new File(pArgs[2])) : sample(pArgs[0]);
        StandInServer lServer = start(pArgs[0], lData, Integer.parseInt(pArgs[1]));
        System.out.println(pArgs[0] + " stand-in listening on " + lServer.getUrl());
    }
}
