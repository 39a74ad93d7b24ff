/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.implement.cms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanreren.util.helpers.ConnectionHelper;
import com.lanreren.util.project.PassString;
import com.lanreren.util.project.PropertyDefinition;
import com.lanreren.util.project.RegExString;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The connection file of the server readers: UTF-8 key=value lines, # comments. Keys: query (URL of the query on the
 * server), login, pass, filterIdRegex, limit, fieldMapping (from:to pairs split by ;); any other key with a value maps
 * the server field named by the key to the Lanreren column named by the value.
 */
public final class ConnectionFile {

    /** A server field shown in a Lanreren column. */
    public record Mapping(String from, String to) {
    }

    /** What a connection file holds. */
    public record Content(String url, String login, PassString pass, RegExString filterIdRegex, Integer limit,
            List<Mapping> fieldMapping) {

        public static Content load(File pFile) throws IOException {
            String lUrl = null, lLogin = null, lFilter = null;
            PassString lPass = null;
            Integer lLimit = null;
            List<Mapping> lMapping = new ArrayList<>();
            List<Mapping> lOthers = new ArrayList<>();
            for (String lLine : Files.readAllLines(pFile.toPath(), StandardCharsets.UTF_8)) {
                int lEqual = lLine.indexOf('=');
                if (lLine.isBlank() || lLine.strip().startsWith("#") || lEqual < 0) {
                    continue;
                }
                String lKey = lLine.substring(0, lEqual).strip();
                String lValue = lLine.substring(lEqual + 1).strip();
                if (lValue.isEmpty()) {
                    continue;
                }
                switch (lKey) {
                case "query" -> lUrl = lValue;
                case "login" -> lLogin = lValue;
                case "pass" -> lPass = PassString.of(lValue);
                case "filterIdRegex" -> lFilter = lValue;
                case "limit" -> lLimit = Integer.valueOf(lValue);
                case "fieldMapping" -> {
                    for (String lPair : lValue.split(";")) {
                        String[] lFromTo = lPair.split(":", 2);
                        if (lFromTo.length == 2) {
                            lMapping.add(new Mapping(lFromTo[0].strip(), lFromTo[1].strip()));
                        }
                    }
                }
                default -> lOthers.add(new Mapping(lKey, lValue));
                }
            }
            lMapping.addAll(lOthers);
            return new Content(lUrl, lLogin, lPass, lFilter == null ? null : new RegExString(lFilter), lLimit,
                    lMapping.isEmpty() ? null : lMapping);
        }

        /** The settings every connection file has. */
        public static ArrayList<PropertyDefinition> getCmsMainSettings(URI pDefaultServer, String pDefaultLogin,
                PassString pDefaultPass) {
            return new ArrayList<>(List.of(
                    PropertyDefinition.of("query", "Query", "URL of the query on the server.", pDefaultServer.toString()),
                    PropertyDefinition.of("login", "Login", "Login on the server; empty: anonymous.", pDefaultLogin),
                    PropertyDefinition.of("pass", "Password", "Password or API token of the login.", pDefaultPass),
                    PropertyDefinition.of("filterIdRegex", "Filter of IDs", "Only the items whose ID matches this regular expression are read.", ""),
                    PropertyDefinition.of("limit", "Limit", "Most items read.", ""),
                    PropertyDefinition.of("fieldMapping", "Field mapping", "Server fields shown in Lanreren columns: from:to pairs split by ;", "")));
        }
    }

    private final File file;
    private final Content content;
    private String server;
    private String healthMessage;

    private ConnectionFile(File pFile, Content pContent) {
        file = pFile;
        content = pContent;
    }

    /** Loads a connection file and finds its server. */
    public static ConnectionFile create(File pFile, String pHealthApiSuffix) throws IOException {
        Content lContent = Content.load(pFile);
        if (lContent.url() == null) {
            throw new IOException("Wrong format, missing 'query=' keyword.");
        }
        return new ConnectionFile(pFile, lContent).findServer(pHealthApiSuffix);
    }

    /** The same without a file. */
    public static ConnectionFile create(String pUrl, String pLogin, PassString pPass, int pLimit, List<Mapping> pMapping,
            String pHealthApiSuffix) throws IOException {
        return new ConnectionFile(null, new Content(pUrl, pLogin, pPass, null, pLimit, pMapping)).findServer(pHealthApiSuffix);
    }

    /**
     * The server is the first of the query URL without its query string, then each shorter path prefix, whose GET of
     * base + suffix answers 200; when none answers, scheme://host:port.
     */
    private ConnectionFile findServer(String pHealthApiSuffix) throws IOException {
        URI lUri = URI.create(content.url().split("\\?")[0].replace(" ", "%20"));
        String lRoot = lUri.getScheme() + "://" + lUri.getHost() + (lUri.getPort() < 0 ? "" : ":" + lUri.getPort());
        String lPath = lUri.getRawPath() == null ? "" : lUri.getRawPath();
        while (true) {
            lPath = lPath.replaceAll("/+$", "");
            try {
                HttpResponse<String> lResponse = ConnectionHelper.send(HttpRequest.newBuilder(URI.create(lRoot + lPath + pHealthApiSuffix))
                        .timeout(Duration.ofSeconds(5)).GET().build(), HttpResponse.BodyHandlers.ofString());
                if (lResponse.statusCode() == 200) {
                    server = lRoot + lPath;
                    healthMessage = lResponse.body();
                    return this;
                }
            } catch (IOException e) {
                // this prefix does not answer: try a shorter one
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            if (lPath.isEmpty()) {
                server = lRoot;
                return this;
            }
            lPath = lPath.substring(0, lPath.lastIndexOf('/'));
        }
    }

    public File getFile() {
        return file;
    }

    /** The full query URL. */
    public String getUrl() {
        return content.url();
    }

    public String getServer() {
        return server;
    }

    public Optional<String> getLogin() {
        return Optional.ofNullable(content.login()).filter(s -> !s.isBlank());
    }

    public Optional<PassString> getPassword() {
        return Optional.ofNullable(content.pass()).filter(p -> !p.toString().isBlank());
    }

    public Optional<RegExString> getFilterIdRegex() {
        return Optional.ofNullable(content.filterIdRegex()).filter(r -> !r.expression().isBlank());
    }

    public Optional<String> getHealthMessage() {
        return Optional.ofNullable(healthMessage).filter(s -> !s.isBlank());
    }

    public int getLimit() {
        return content.limit() == null ? Integer.MAX_VALUE : content.limit();
    }

    public List<Mapping> getMapping() {
        return content.fieldMapping();
    }

    /** The decoded value of a parameter of the URL's query string, or null. */
    public static String getQueryParam(String pUrl, String pName) {
        int lQuery = pUrl.indexOf('?');
        if (lQuery < 0) {
            return null;
        }
        for (String lParam : pUrl.substring(lQuery + 1).split("&")) {
            String[] lNameValue = lParam.split("=", 2);
            if (URLDecoder.decode(lNameValue[0], StandardCharsets.UTF_8).equals(pName)) {
                return lNameValue.length < 2 ? "" : URLDecoder.decode(lNameValue[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** True when the text parses as a JSON object. */
    public static boolean isJsonMessage(String pText) {
        try {
            return new ObjectMapper().readTree(pText).isObject();
        } catch (IOException e) {
            return false;
        }
    }
}
