/*
 * Fetches Jira issues for a JQL query over HTTP and turns each into an Issue with standard fields
 * plus custom values converted by the field's schema type. Setup goes through connect or
 * fetchWithParam, which both set three pieces of shared state: connectInfo, apiVersion (read from
 * the server health message) and the cached field definitions. Every later call depends on that
 * state. fetchConnectionQueryUrl builds JQL from the connection URL's filter and jql parameters,
 * and fetchJQL posts search requests page by page. Paging uses nextPageToken for API 3 and startAt
 * offsets for API 2. resolveCustomField looks names up in the cached definitions, and
 * getJsonFieldValue converts each raw custom value.
 */
package com.lanreren.reader.plug.jira;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanreren.reader.common.implement.cms.ConnectionFile;
import com.lanreren.util.helpers.ConnectionHelper;
import com.lanreren.util.project.PassString;
import com.lanreren.util.project.RegExString;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jsoup.Jsoup;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jira client that fetches issues by JQL through the REST search API,
 * page by page. Besides the standard fields, the fields named in the
 * connection mapping are requested and converted into custom values
 * according to their schema type:
 * <dl>
 * <dt>List&lt;String&gt;</dt><dd>if array</dd>
 * <dt>Integer or Long</dt><dd>if integral number</dd>
 * <dt>Double</dt><dd>if number with fraction</dd>
 * <dt>LocalDate</dt><dd>if date</dd>
 * <dt>Instant</dt><dd>if date-time</dd>
 * <dt>Boolean</dt><dd>if boolean</dd>
 * <dt>String</dt><dd>otherwise</dd>
 * </dl>
 */
public class TinyJiraClient implements JiraClient {

    /** Logger of class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(TinyJiraClient.class);
    
    /**
     * Number of results requested per search page. The server may return
     * fewer; the actually returned page size is reported by the
     * <pre>maxResults</pre> attribute.
     */
    private static final int SEARCH_PAGE_SIZE = 1000;
    
    /** Connection parameters that have been parsed from file. */
    private ConnectionFile connectInfo;
    
    /** API version of the Jira server. */
    private int apiVersion;
    
    /** Field definitions of Jira server. */
    private ArrayNode fieldDefinition;
    
    /**
     * Builds the connection itself, then runs the same setup as connect and fetches at once. The
     * guard means an instance already set up, even by a failed connect, rejects this call. Unlike
     * connect, it does not check that the health message is JSON. An absent message makes
     * orElseThrow raise NoSuchElementException.
     */
    public List<Issue> fetchWithParam(
            String issuesUrl, String username, PassString apiToken)
    throws JacksonException, JsonProcessingException, NoSuchElementException, 
            InterruptedException, IOException {
        if(connectInfo != null) {
            throw new IllegalStateException(
                    "Do not call connect function before fetchWithParam.");
        }
        connectInfo = ConnectionFile.create(
                issuesUrl, username, apiToken, SEARCH_PAGE_SIZE, null,
                "/rest/api/latest/serverInfo");
        apiVersion = JiraVersionManager.message2ApiVersion(
                connectInfo.getHealthMessage().orElseThrow());
        // Definitions must be loaded before fetching, because resolveCustomField is used to
        // validate every requested field.
        fieldDefinition = loadFieldDefinition();
        return fetchConnectionQueryUrl();
    }
    
    /**
     * Prepare an HTTP call to get all selected values from the JQL query.
     * 
     * @return preset HTTP request builder.
     */
    private HttpRequest.Builder httpBuilderSearch() {
        String base = connectInfo.getServer();
        String s;
        // Version 2 uses the offset-paged search endpoint and version 3 the token-paged jql
        // endpoint. Any other version fails here, when the first page is requested, not during
        // setup.
        switch(apiVersion) {
        case  2 -> s = base + "/rest/api/2/search";
        case  3 -> s = base + "/rest/api/3/search/jql";
        default -> throw new IllegalStateException(
                "Unsupported version for JIRA REST API: " + apiVersion);
        }
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(s));
        return httpBuilderAuth(b);
    }
    
    /**
     * Prepare an HTTP call to request the server to return all field
     * definitions.
     * 
     * @return preset HTTP request builder.
     */
    private HttpRequest.Builder httpBuilderField() {
        String base = connectInfo.getServer();
        HttpRequest.Builder b =  HttpRequest.newBuilder(
                URI.create(base + "/rest/api/latest/field"));
        return httpBuilderAuth(b);
    }
    
    /**
     * Add the authentication header to an HTTP call.
     * 
     * @return same input builder
     */
    private HttpRequest.Builder httpBuilderAuth(HttpRequest.Builder builder) {
        Optional<String> username = connectInfo.getLogin();
        Optional<PassString> apiToken = connectInfo.getPassword();
        // Both login and token give Basic auth over base64 of "user:token". A token alone gives a
        // Bearer header. A login without a token sends no Authorization header at all.
        if(username.isPresent() && apiToken.isPresent()) { 
            builder.header("Authorization", "Basic " + 
                    base64(username.get() + ":" + apiToken.get()));
        } else if(username.isEmpty() && apiToken.isPresent()) { 
            builder.header("Authorization", "Bearer " + apiToken.get());
        }
        builder
            .header("Content-Type", "application/json") 
            .header("Accept", "application/json");
        return builder;
    }    
    
    @Override
    public @NonNull List<Issue> fetchConnectionQueryUrl() 
    throws NoSuchElementException, InterruptedException, IOException {
        Objects.requireNonNull(connectInfo, "Call connect function first.");

        // The two query parameters are combined by buildJqlFromFilterAndOptionalJql. For example,
        // filter=123 with jql "project = X ORDER BY created" yields "filter = 123 AND ( project =
        // X )  ORDER BY created".
        String fullUrl = connectInfo.getUrl();
        String filterParam = ConnectionFile.getQueryParam(fullUrl, "filter");
        String urlJql = ConnectionFile.getQueryParam(fullUrl, "jql");
        String jql = buildJqlFromFilterAndOptionalJql(filterParam, urlJql);
        return fetchJQL(jql);
    }
    
    
    /**
     * Loops over search pages until the server reports no more or the configured limit is reached.
     * Each page is turned into Issue objects, skipping keys that fail the optional id regex.
     */
    public @NonNull List<Issue> fetchJQL(String jql) 
    throws NoSuchElementException, InterruptedException, IOException {
        Objects.requireNonNull(connectInfo, "Call connect function first.");
        
        // A limit of zero or less means no cap. Only the check further down with maxTotal > 0
        // stops early.
        int maxTotal = connectInfo.getLimit();
        // Compiled once before any request, so an invalid regex fails with IOException without
        // touching the server. Null means every issue is kept.
        Pattern filterIdPattern = compileFilterIdPattern();
        ObjectMapper mapper = new ObjectMapper();
        HttpClient http = ConnectionHelper.client(3);
        List<Issue> out = new ArrayList<>();
        // Only one cursor is used per version: the token for API 3 and startAt for API 2.
        String nextPageToken = null;
        int startAt = 0;
        // Keeps the warning about a server-side page cap to one per fetch.
        boolean pageSizeCapLogged = false;

        // Set.of gives no fixed iteration order, so the order of names in the fields array may
        // vary between runs. The server does not depend on it.
        Set<String> standardFields = Set.of(
                "key", "summary",
                "description",
                "status",
                "assignee",
                "created",
                "updated",
                "priority",
                "reporter",
                "duedate",
                "project",
                "issuetype"
        );
        
        boolean hasMore;
        do {
            // The body is rebuilt for every page, so the cursor value written below is always the
            // current one.
            ObjectNode body = mapper.createObjectNode();
            body.put("jql", jql);
            body.put("maxResults", SEARCH_PAGE_SIZE);
            // The first API 3 page has no token yet and therefore omits it. API 2 always sends
            // startAt, starting at 0.
            if (apiVersion == 3 && nextPageToken != null && !nextPageToken.isBlank()) {
                body.put("nextPageToken", nextPageToken);
            } else if (apiVersion == 2) {
                body.put("startAt", startAt);
            }
            ArrayNode fieldsArr = body.putArray("fields");
            
            for(String sf : standardFields) {
                // Each standard field must exist in the server's field definitions. This is
                // rechecked on every page, and a missing one aborts the fetch with its name.
                if(resolveCustomField(sf) == null) {
                    throw new NoSuchElementException(sf);
                } else {
                    fieldsArr.add(sf);
                }
            }

            // Add custom fields.
            var connectMapping =  connectInfo.getMapping();
            if(connectMapping != null && connectMapping.size() > 0) {
                for( var p : connectMapping ) {
                    // Mapping entries are resolved by their source name. Entries that match no
                    // definition are skipped silently, and ids already requested as standard
                    // fields are not added a second time.
                    FieldInfo mappedField = resolveCustomField(p.from()); 
                    if(mappedField != null && !standardFields.contains(mappedField.id())) {
                        if(resolveCustomField(mappedField.id()) == null) {
                            throw new NoSuchElementException(mappedField.id());
                        } else {
                            fieldsArr.add(mappedField.id());
                        }
                    }
                }       
            }
            HttpRequest req = httpBuilderSearch()
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            LOGGER.debug("BODY: " + body.toString());
            LOGGER.debug("REQ : " + req.toString());
            // Only header names: the values contain the credentials.
            LOGGER.debug("HEADERS : " + req.headers().map().keySet().toString());
            HttpResponse<String> resp = http.send(req, 
                    HttpResponse.BodyHandlers.ofString());
            String responseBody = resp.body();
            
            JsonNode root;
            // The body is parsed before the status is checked. An HTML error page therefore
            // surfaces as an IOException carrying its text as extracted by Jsoup, not as an
            // HttpException.
            try {
                root = mapper.readTree(responseBody);
            } catch (JsonParseException e) {
                if(responseBody != null) {
                    String b = Jsoup.parse(responseBody).text(); 
                    throw new IOException(b);
                } else {
                    throw new IOException(
                            "HTTP " + resp.statusCode() + 
                            " with empty body");
                }
            }
            int statusCode = resp.statusCode();
            if(statusCode >= 300) {
                // get(0) yields null when errorMessages is absent or empty, which selects the
                // exception without a message.
                JsonNode message = root.path("errorMessages").get(0);
                if(message != null && !message.isMissingNode()) {
                    throw new HttpException(statusCode, message.asText(null));
                } else {
                    throw new HttpException(statusCode, null);
                }
            }
            
            // An absent issues property yields an empty array, so such a page adds nothing.
            ArrayNode issues = root.withArray("issues");  

            for(JsonNode issue : issues) {
                String issueKey = issue.path("key").asText();
                // matches() needs the whole key to fit. For example, "ABC-\d+" keeps ABC-12 but
                // skips XABC-12. Skipped issues do not count toward the limit.
                if(filterIdPattern != null) {
                    if(!filterIdPattern.matcher(issueKey).matches()) {
                        continue; // =^= next
                    }
                }
                JsonNode f = issue.path("fields");
                // Keys are the display names from the field definitions, not the mapping's source
                // names. Values may be null when the field is empty on the issue.
                var customValues = new HashMap<String, Object>(); 
                if(connectMapping != null && connectMapping.size() > 0) {
                    for( var p : connectMapping ) {
                        FieldInfo customFieldDefinition = resolveCustomField(p.from()); 
                        if(customFieldDefinition != null 
                                && !standardFields.contains(customFieldDefinition.id())) {
                            JsonNode raw = f.path(customFieldDefinition.id());
                            Object mappedValue = getJsonFieldValue(raw, customFieldDefinition);
                            customValues.put(customFieldDefinition.name(), mappedValue);
                        }
                    }       
                }
                // asText(null) turns missing or JSON-null fields into null rather than an empty
                // string. Unparsable dates also become null, after a warning.
                out.add(new Issue(
                        issueKey,
                        f.path("summary").asText(null),
                        f.path("description").asText(null),
                        f.path("status").path("name").asText(null),
                        f.path("assignee").path("displayName").asText(null),
                        toInstant(f.path("created").asText(null)),
                        toInstant(f.path("updated").asText(null)),
                        toDate(f.path("duedate").asText(null)),
                        f.path("priority").path("name").asText(null),
                        f.path("reporter").path("displayName").asText(null),
                        f.path("issuetype").path("name").asText(null),
                        f.path("project").path("name").asText(null),
                        customValues 
                ));
                // Stops in the middle of a page once the cap is reached. For example, with a limit
                // of 1500 and full pages of 1000, the second page stops after its 500th kept
                // issue.
                if(maxTotal > 0 && out.size() >= maxTotal) {
                    return out;
                }
            }

            if(apiVersion == 3) {
                nextPageToken = textOrNull(root.path("nextPageToken"));
                // A missing isLast counts as false, so paging continues only while the server also
                // returns a token.
                hasMore = !root.path("isLast").asBoolean(false) && nextPageToken != null;
            } else {
                // The server's own startAt is preferred, and the requested value is used as the
                // fallback.
                int returnedStartAt = root.path("startAt").asInt(startAt);
                int returnedMaxResults = root.path("maxResults").asInt(issues.size());
                int total = root.path("total").asInt(-1);
                // The next offset advances by the issues actually returned, so a server cap still
                // pages correctly. For example, with 100 per page and a total of 250, the offsets
                // go 0, 100, 200, 250 and then stop. All returned issues count, including those
                // dropped by the regex.
                startAt = returnedStartAt + issues.size();
                // Without a total (-1), paging continues until an empty page arrives.
                hasMore = !issues.isEmpty() && (total < 0 || startAt < total);

                LOGGER.debug(
                        "PAGE: startAt={}, requestedMaxResults={}, returnedMaxResults={}, issues={}, nextStartAt={}, total={}",
                        returnedStartAt,
                        SEARCH_PAGE_SIZE,
                        returnedMaxResults,
                        issues.size(),
                        startAt,
                        total);
                if(!pageSizeCapLogged && hasMore && returnedMaxResults > 0 && returnedMaxResults < SEARCH_PAGE_SIZE) {
                    LOGGER.warn(
                            "Jira returned maxResults={} while {} was requested; server-side page limit is probably in effect.",
                            returnedMaxResults,
                            SEARCH_PAGE_SIZE);
                    pageSizeCapLogged = true;
                }
            }
        } while (hasMore);

        return out;
    }

    /**
     * Wraps a bad expression in an IOException so callers see it alongside the other connection
     * failures.
     */
    private @Nullable Pattern compileFilterIdPattern() throws IOException {
        Optional<RegExString> filter = connectInfo.getFilterIdRegex();
        if(filter.isEmpty()) {
            return null; 
        } else {
            try {
                return Pattern.compile(filter.get().expression());
            } catch (PatternSyntaxException e) {
                throw new IOException("Invalid filterIdRegex: " + filter.get().expression(), e);
            }
        }
    }

    /**
     * Expects milliseconds and an offset written as four digits without a colon, such as +0200.
     * Any other layout is logged and yields null instead of failing the fetch.
     */
    private @Nullable  Instant toInstant(String jiraDateTime) {
        if (jiraDateTime == null) {
            return null;
        }
        try {
            DateTimeFormatter fmt =
                    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            OffsetDateTime odt = OffsetDateTime.parse(jiraDateTime, fmt);
            return odt.toInstant();
        } catch (DateTimeParseException e) {
            LOGGER.warn("Unexpected instant " + jiraDateTime);
            return null;
        }
    }

    /**
     * Blank input is treated like null. Other input is trimmed and must be an ISO yyyy-MM-dd date.
     */
    private @Nullable LocalDate toDate(String jiraDate) {
        if (jiraDate == null || jiraDate.isBlank()) return null;
        try {
            return LocalDate.parse(jiraDate.trim(), DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (DateTimeParseException e) {
            LOGGER.warn("Unexpected date " + jiraDate);
            return null;
        }
    }

    /**
     * Scans the cached definitions linearly in server order and returns the first match. The
     * argument is compared case-insensitively with the name, key, id and each clause name, so it
     * must not be null. The id is preferred over the key as the returned identifier. Type and
     * items stay null when the schema lacks them. Null means no definition matched.
     */
    @Override
    public @Nullable FieldInfo resolveCustomField(String displayName) {
        Objects.requireNonNull(fieldDefinition, "Call connect function first.");
        FieldInfo found = null;
        for (JsonNode f : fieldDefinition) {

            String name = f.path("name").asText("");
            String key = f.path("key").asText("");
            String fid = f.path("id").asText("");
            JsonNode schema = f.path("schema");
            String type = schema.path("type").asText(null);
            String items = schema.path("items").asText(null);

            boolean nameMatch = displayName.equalsIgnoreCase(name)
                    || displayName.equalsIgnoreCase(key)
                    || displayName.equalsIgnoreCase(fid);

            boolean clauseMatch = false;
            // A definition without clauseNames can only match through its name, key or id.
            for (JsonNode cn : f.withArray("clauseNames")) {
                if (displayName.equalsIgnoreCase(cn.asText())) {
                    clauseMatch = true;
                    break;
                }
            }

            if (nameMatch || clauseMatch) {
                String id = (fid != null && !fid.isBlank()) ? fid : key;
                found = new FieldInfo(name, id, type, items);
                break;
            }

        }
        return found;
    }

    /**
     * Issues a GET to the field list endpoint. A status of 300 or more, or a body that is not
     * JSON, becomes an IOException carrying the body's text. The top-level JSON value must be an
     * array, or the cast fails.
     */
    private ArrayNode loadFieldDefinition() 
    throws JsonMappingException, JacksonException, IOException, 
            InterruptedException {
        HttpRequest httpRequest = httpBuilderField()
                .GET()
                .build();
        HttpClient httpClient = ConnectionHelper.client(3);
        HttpResponse<String> resp = httpClient
                .send(httpRequest, HttpResponse.BodyHandlers.ofString());
        String responseBody = resp.body();
        
        if(resp.statusCode() >= 300) {
            if(responseBody != null) {
                String body = Jsoup.parse(responseBody).text(); 
                throw new IOException(
                        "Field list HTTP " + resp.statusCode() +  ": " 
                                + body);
            } else {
                throw new IOException(
                        "Field list HTTP " + resp.statusCode() +  " with empty body");
            }
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            return (ArrayNode)mapper.readTree(responseBody);
        } catch(JsonParseException e) {
            if(responseBody != null) {
                String body = Jsoup.parse(responseBody).text(); 
                throw new IOException(resp.statusCode() +  ": " + body);
            } else {
                throw new IOException(
                        "Field list HTTP " + resp.statusCode() + " with empty body");
            }
        }
    }

    /**
     * Converts one raw field value according to the schema type of its definition. Missing and
     * JSON-null values become null. An absent type falls through to the default branch, which
     * guesses from the JSON kind.
     */
    private Object getJsonFieldValue(JsonNode raw, FieldInfo info) {
        if (raw == null || raw.isMissingNode() || raw.isNull()) {
            return null;
        }

        String type = (info.type() != null ? info.type().toLowerCase(Locale.ROOT) : "");

        switch (type) {
            case "string":
            case "text":
            case "textarea":
            case "readonly":
                return raw.isTextual() ? raw.asText() : raw.toString();

            // Integral numbers fit into Integer when possible and become Long otherwise. For
            // example, 42 gives an Integer and 3000000000 a Long. Numeric text is parsed too, with
            // a comma read as a decimal point, so "1,5" gives 1.5. Unparsable text falls back to
            // its JSON form, quotes included.
            case "number":
                if (raw.isNumber()) {
                    if (raw.isIntegralNumber()) {
                        long v = raw.asLong();
                        if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) return (int) v;
                        return v;
                    } else {
                        return raw.doubleValue();
                    }
                }
                try {
                    String s = raw.asText();
                    if (s.contains(".") || s.contains(",")) {
                        return Double.parseDouble(s.replace(',', '.'));
                    } else {
                        long v = Long.parseLong(s);
                        if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) return (int) v;
                        return v;
                    }
                } catch (Exception e) {
                    return raw.toString();
                }

            case "date":
                return toDate(raw.asText());

            case "datetime":
            case "date-time":
                return toInstant(raw.asText());

            // Returns the user's displayName, or the user object's JSON text when there is none.
            case "user":
                return raw.path("displayName").isTextual() ? raw.path("displayName").asText() : raw.toString();

            // Select-list values arrive as objects whose value property holds the chosen text.
            case "option":
                if (raw.isObject()) {
                    JsonNode v = raw.get("value");
                    if (v != null && v.isTextual()) return v.asText();
                }
                return raw.isTextual() ? raw.asText() : raw.toString();

            // Each element is flattened by the items type. For example, option items
            // [{"value":"A"},{"value":"B"}] give ["A","B"]. Unknown item types try value, then
            // name, then displayName, then the element's own text. A non-array value gives its
            // JSON text.
            case "array":
                if (raw.isArray()) {
                    List<String> list = new ArrayList<>();
                    for (JsonNode n : raw) {
                        String itemType = (info.items() != null ? info.items().toLowerCase(Locale.ROOT) : "");
                        switch (itemType) {
                            case "option":
                                list.add(n.path("value").asText(n.isTextual() ? n.asText() : n.toString()));
                                break;
                            case "user":
                                list.add(n.path("displayName").asText(n.isTextual() ? n.asText() : n.toString()));
                                break;
                            case "string":
                            case "text":
                                list.add(n.asText());
                                break;
                            default:
                                String s = n.path("value").asText(null);
                                if (s == null) s = n.path("name").asText(null);
                                if (s == null) s = n.path("displayName").asText(null);
                                if (s == null) s = n.asText(null);
                                list.add(s != null ? s : n.toString());
                        }
                    }
                    return list;
                }
                return raw.toString();

            case "boolean":
                // Textual values count as true only for "true", in any letter case. Everything
                // else gives false.
                return raw.isBoolean() ? raw.asBoolean() : Boolean.parseBoolean(raw.asText());
                
            default:
                if (raw.isTextual()) return raw.asText();
                if (raw.isNumber()) {
                    if (raw.isIntegralNumber()) {
                        long v = raw.asLong();
                        if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) return (int) v;
                        return v;
                    } else {
                        return raw.doubleValue();
                    }
                }
                if (raw.isBoolean()) return raw.asBoolean();
                if (raw.isArray()) {
                    // Flat list fallback, without items knowledge
                    List<String> list = new ArrayList<>();
                    for (JsonNode n : raw) {
                        list.add(n.isTextual() ? n.asText() : n.toString());
                    }
                    return list;
                }
                return raw.toString(); // Object fallback
        }
    }

    /**
     * Either part may be null. With neither, the result is an empty string. Only a present filter
     * causes the jql part to be wrapped in parentheses joined with AND, so that its own OR terms
     * cannot escape the filter. The ORDER BY clause is always moved to the end.
     */
    private static String buildJqlFromFilterAndOptionalJql(
            String filterParam, String jqlParam) {
        String filter = null;
        if(filterParam != null) {
            filter = "filter" + " = " + filterParam.trim(); 
        }
        String jql = null;
        String orderBy = null;
        if(jqlParam != null) {
            String[] orderByItems = extractOrderBy(jqlParam);
            if(orderByItems == null) {
                jql = jqlParam; // no order by.
            } else {
                jql = orderByItems[0]; // beginning ...
                orderBy = orderByItems[1]; // ... must end with order by
            }
        }
        StringBuilder sb = new StringBuilder();
        if(filter != null) {
            sb.append(filter); 
        }
        if(jql != null && !jql.isBlank()) {
            if(filter != null) {
                sb.append(" AND ( ");
            }
            sb.append(jql);
            if(filter != null) { 
                sb.append(" ) ");
            }
        }
        if(orderBy != null) {
            sb.append(' ').append(orderBy);
        }
        return sb.toString();
    }
    
    /**
     * Find the order by clause.
     * 
     * @param jqlOrNull
     *            query text in JQL or <pre>null</pre>
     * @return <dl>
     *         <dt><pre>null</pre></dt>
     *         <dd>input is null or blank, or the order delimiter is not
     *         found; interpret all as filter part</dd>
     *         <dt><pre>[filter, order-by clause]</pre></dt>
     *         <dd>order delimiter <b>is</b> found</dd>
     *         </dl>
     */
    private static @Nullable String[] extractOrderBy(String jqlOrNull) {
        if(jqlOrNull == null || jqlOrNull.isBlank()) {
            return null; 
        }
        // The search is case-insensitive and takes the first occurrence. For example, "project = X
        // order by key" splits into "project = X" and "order by key". A single space between the
        // two words is required.
        String s = jqlOrNull.trim();
        String h = s.toLowerCase(Locale.ROOT);
        String n = "ORDER BY".toLowerCase(Locale.ROOT);
        int idx = h.indexOf(n);
        if(idx < 0) {
            return null; 
        } else {
            return new String[] {
                s.substring(0, idx).trim(),
                s.substring(idx).trim()
            };
        }
    }
    
    private static String base64(String s) {
        // Uses UTF-8 bytes and the standard Base64 alphabet with padding, as Basic auth expects.
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String textOrNull(JsonNode n) {
        // Treats a missing node and JSON null alike, so a last API 3 page without a token ends the
        // paging.
        return (n == null || n.isMissingNode() || n.isNull()) ? null : n.asText(null);
    }
    
    @Override
    public @NonNull TinyJiraClient connect(ConnectionFile cf)
    throws JsonMappingException, JacksonException, IOException, 
            InterruptedException{
        Objects.requireNonNull(cf);
        // Assigned before the health check, so it stays set even when the check throws.
        connectInfo = cf;
        Optional<String> healthMessage = cf.getHealthMessage();
        if(healthMessage.isEmpty() 
                || !ConnectionFile.isJsonMessage(healthMessage.get()))  {
            throw new ConnectException(cf.getServer());
        }
        // Remember version of Jira API. This influences the requests.
        apiVersion = JiraVersionManager.message2ApiVersion(healthMessage.get());
        
        // Get a mapping of custom field name to their respective keys.
        fieldDefinition = loadFieldDefinition();
        // Returns this so a fetch can be chained directly after connecting.
        return this; 
    }
}
