/*
 * Talks to an XQual server over its JSON web API. connect stores the credentials, checks network
 * access, authenticates by POST to get a JSESSIONID cookie and loads the test type names.
 * fetchData then walks the requirements tree and the tests tree. Each node of the wanted type
 * whose prefixed name passes the optional filter is queried for details, revisions and, for tests,
 * linked requirements, then built into an Artifact with custom fields. Every GET sends the session
 * cookie, so connect must run before fetchData; the limit check before each node keeps one call at
 * no more than limit artifacts across both trees.
 */
package com.lanreren.reader.plug.xqual;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanreren.util.helpers.ConnectionHelper;
import com.lanreren.util.lang.HttpStatusException;
import com.lanreren.util.project.PassString;
import com.lanreren.util.project.RegExString;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web client for communicate with XQual server from web service.
 */
public class XqualClient implements GenericWebClient {

	// --------------------------------------------------------------------------------------------------------- //
	// CLASS ATTRIBUTES
	// --------------------------------------------------------------------------------------------------------- //

	private static final String TEST_FORMAT = "T_%s";
	/**
	 * Requirement ids get the R_ prefix and test ids T_, so names from both trees stay distinct
	 * and test coverage links match requirement artifact ids.
	 */
	private static final String REQ_FORMAT = "R_%s";
	/**
	 * Prefix of every API request, and also part of the health-check suffix.
	 */
	private static final String API_V1_SUFFIX = "/api";

	/** SLF4J logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(XqualClient.class);

	/** User agent sent with each request. */
	private static final String USER_AGENT = "Mozilla/5.0";


	/** Metadata for "Prerequisites" field. */
	private static final FieldInfo FIELD_TEST_PREREQUISITES = new FieldInfo("prerequisites", "Prerequisites", "Test prerequisites", String.class);

	/** Metadata for "Type" field. */
	private static final FieldInfo FIELD_TYPE = new FieldInfo("type", "Type", "Test type", String.class);

	/** Metadata for "Status" field. */
	private static final FieldInfo FIELD_STATUS = new FieldInfo("status", "Status", "Test status", String.class);

	/** Metadata for "Priority" field. */
	private static final FieldInfo FIELD_PRIORITY = new FieldInfo("priority", "Priority", "Test priority", Integer.class);

	// ---------------------------------------------------------------------------------------------------------- //
	// Attributes
	// ---------------------------------------------------------------------------------------------------------- //

	/** Authentication cookie. */
	private HttpCookie cookie;

	/** URL of server. */
	private String mUrl;

	/** login for sending request. */
	private String mLogin;

	/** Password for sending request. */
	private PassString mPass;

	/** Map test Id / test Type name. */
	private HashMap<String, String> mapId2TestType;

	/** Optional pattern that artifact names must match. */
	private Optional<RegExString> mFilterIdRegex;
	
	/** Limit of artifacts to get. */
	private int mLimit;
	
	// ---------------------------------------------------------------------------------------------------------- //
	// Methods
	// ---------------------------------------------------------------------------------------------------------- //

	@Override
	public GenericWebClient connect(String url, Optional<String> login, Optional<PassString> pass, Optional<RegExString> filterIdRegex, Integer limit) throws Exception {
		
		// Store connection information
		mUrl = url;
		// A missing login or password is raised as HTTP 401, which the reader turns into its
		// wrong-login message.
		mLogin = login.orElseThrow(() -> new HttpStatusException(HttpURLConnection.HTTP_UNAUTHORIZED, "Login is missing"));
		mPass = pass.orElseThrow(() -> new HttpStatusException(HttpURLConnection.HTTP_UNAUTHORIZED, "Password is missing"));
		mFilterIdRegex = filterIdRegex;
		mLimit = limit;
		
		// ---- control access to internet
		ConnectionHelper.checkNetworkAccess(3);

		// Get authentication information
		this.cookie = getCookie();

		// Retreave all objects type
		this.mapId2TestType = new HashMap<>();
		// The response is an object keyed by test type id; each value's name is kept so
		// readArtifact can turn a test's type id into a name.
		var getTestTypes = sendGetJson ("?command=getTestTypes");
		for (var entry : getTestTypes.properties()) {
			String id = entry.getKey();
			String name = entry.getValue().path("name").asText();
			this.mapId2TestType.put(id, name);
		}
		
		return this;
	}


	/**
	 * Depth-first walk: an array is expanded item by item, while an object node is checked itself
	 * and then its childs array is walked. The limit check comes first, so once the list is full
	 * every remaining call returns at once.
	 */
	private void fetchSub (JsonNode node, String parentId, ArrayList<Artifact> artifacts, String typeFilter) throws HttpStatusException, IOException, InterruptedException {

		if (artifacts.size() >= this.mLimit) return;

        if (node.isArray()) {
        	for (var child: node) {
        		this.fetchSub(child, parentId, artifacts, typeFilter);
        	}
            return;
        }
		String id = node.path("id").asText();

		// check if it is a filtered element
		var name = this.getArtifactName (id, typeFilter);
		var type = node.path("type").asText();
		// With no filter every name matches; the filter sees the prefixed name, such as T_12 for
		// test id 12.
		var matchRequiredPattern = this.mFilterIdRegex.isEmpty() || this.mFilterIdRegex.get().check(name);

		// add a test to list of all test to consider
		if (type.equals(typeFilter) && matchRequiredPattern) {
			artifacts.add(this.readArtifact(node, id, typeFilter));
		}

		// loop through childs
	    JsonNode childs = node.get("childs");
        if (childs != null && childs.isArray()) {
        	for (var child: childs) {
        		this.fetchSub(child, id, artifacts, typeFilter);
        	}
        }
	}

	/**
	 * Builds one artifact from two GET calls, three for tests: details for the description and
	 * custom fields, revisions for the version, and linked requirements for coverage.
	 */
	private GenericWebClient.Artifact readArtifact (JsonNode node, String id, String typeFilter) throws HttpStatusException, IOException, InterruptedException {

		String name = node.path("name").asText();
		final List<String> request;
		switch (typeFilter) {
		case "t": 
			request = List.of(
					"?command=getTestDetails&testId=%s&mode=view&frozen=false",
					"?command=getTestRevisions&testId=%s");
			break;
		case "r": 
			request = List.of(
					"?command=getRequirementDetails&requirementId=%s&mode=view&frozen=false",
					"?command=getRequirementRevisions&requirementId=%s");
			break;
		default:
			throw new IllegalArgumentException("Unexpected value: " + typeFilter);
		}

		// Get main description
		var artifactName = this.getArtifactName (id, typeFilter);
		var details = this.sendGetJson (request.get(0), id);
		// The description is the content of the form item named Description, or null when no such
		// item exists.
		String desc = jsonItemValue (details.at("/form/formItem"), "name", "Description", "content");

		// Get main revision
		var revisions = this.sendGetJson (request.get(1), id);
		// The version is the revision of the object whose timeTag is LATEST.
		String revision = jsonItemValue (revisions.at("/objects/object"), "timeTag", "LATEST", "revision");
		// The link uses the prefixed name, e.g. T_12, not the raw id.
		var url = String.format("%s/xstudio.web?treetype=7&id=%s", this.mUrl, artifactName);
		var position = URI.create(url);

		// Create new artifact
		GenericWebClient.Artifact artifact = GenericWebClient.Artifact.create (artifactName, name, desc, revision, position);

		// Get Prerequisites field
		String prerequisites = jsonItemValue (details.at("/form/formItem"), "name", FIELD_TEST_PREREQUISITES.internalId(), "content");
		if (prerequisites != null) {
			artifact.customs().put(FIELD_TEST_PREREQUISITES, prerequisites);
		}

		// Get Type field
		String type = jsonItemValue (details.at("/form/formItem"), "name", FIELD_TYPE.internalId(), "value");
		switch (typeFilter) {
		case "t": 
			if (type != null) {
				// Tests store a type id, replaced here by the name loaded in connect; an unknown
				// id gives null, so the field is left out.
				type = mapId2TestType.get(type);
			}
			break;
		case "r": 
			break;
		default:
			throw new IllegalArgumentException("Unexpected value: " + typeFilter);
		}
		if (type != null) {
			artifact.customs().put(FIELD_TYPE, type);
		}

		// Get Status field
		String status = jsonItemValue (details.at("/form/formItem"), "name", FIELD_STATUS.internalId(), "value");
		// Codes 10, 20 and 30 become New, Acknowledged and Approved; a missing or other code gives
		// an empty string, so this field is always set.
		status = status == null ? "" : switch(status) {
		case "10" -> "New";
		case "20" -> "Acknowledged";
		case "30" -> "Approved";
		default -> "";
		};

		artifact.customs().put(FIELD_STATUS, status);

		// Get Priority field
		String priorityStr = jsonItemValue (details.at("/form/formItem"), "name", FIELD_PRIORITY.internalId(), "value");
		// A missing or non-numeric priority stores 0, since Integer.valueOf also throws
		// NumberFormatException on null.
		try {
			artifact.customs().put(FIELD_PRIORITY, Integer.valueOf(priorityStr));
		} catch (NumberFormatException e) {
			artifact.customs().put(FIELD_PRIORITY, 0);
		}

		// Get cover links
		if (typeFilter.equals("t")) {
			var getTestLinkedRequirements = this.sendGetJson ("?command=getTestLinkedRequirements&testIds=%s", id);
			var objects = getTestLinkedRequirements.path("list").path("object");
			// The server may send one object instead of an array of them; both shapes add R_ ids,
			// and any other node type aborts with IOException.
			if (objects.isArray()) {
				for (var obj : objects) {
					var asText = obj.path("id").asText();
					artifact.addCoverage(String.format(REQ_FORMAT, asText));
				}
			} 
			else if (!objects.isMissingNode()) {
				if (objects.isObject()) {
					var asText = objects.path("id").asText();
					artifact.addCoverage(String.format(REQ_FORMAT, asText));
				}
				else {
					throw new IOException("Unsupported node " + objects.toString());
				}
			}
		}

		return artifact;
	}


	/**
	 * Prefixes the raw id by kind: id 7 becomes T_7 for t and R_7 for r; any other letter throws
	 * IllegalArgumentException.
	 */
	private String getArtifactName(String id, String typeFilter) {
		return typeFilter.equals("t") ? String.format(TEST_FORMAT, id) : switch (typeFilter) {
		case "r" -> String.format(REQ_FORMAT, id);
		default -> throw new IllegalArgumentException("Unexpected value: " + typeFilter);
		};
	}


	private JsonNode sendGetJson(String format, Object ...params) throws HttpStatusException, IOException, InterruptedException {

		// The params fill the format's placeholders, so the URL is the server URL, then /api, then
		// the command, e.g. ?command=getTestRevisions&testId=7.
		String url = mUrl + API_V1_SUFFIX + String.format(format, params);

		// Create query to send
		var builder =  HttpRequest.newBuilder()
				.uri(URI.create(url))
				.GET()
				.header("User-Agent", USER_AGENT)
				.header("X-Request-ID", UUID.randomUUID().toString())
				.header("Cookie", this.cookie.getName() + "=" + this.cookie.getValue());
		var request = builder.build();
		
		// Send request
		var response = ConnectionHelper.send(request, HttpResponse.BodyHandlers.ofString());
		// Any status above 200 is thrown as HttpStatusException with the body as message, which
		// the reader maps to user messages.
		if (response.statusCode() > HttpURLConnection.HTTP_OK) {
			throw new HttpStatusException(response.statusCode(), response.body());
		}
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readTree(response.body());
	}

	/**
	 * Find the first item of an array whose key has the given value and return one of its other values.
	 * @return the mapped value, or {@code null} if no item matches
	 */
	private static String jsonItemValue (JsonNode array, String itemKey, String itemKeyValue, String itemMapKey) {
		String r = null;
		// Iterating a missing or non-container node yields nothing, so absent paths give null; a
		// matched item without the target key gives an empty string.
		for (var obj: array) {
			var asText = obj.path(itemKey).asText();
			if (itemKeyValue.equals(asText)) {
				r = obj.path(itemMapKey).asText();
				break;
			}
		}
		return r;
	}

	
	@Override
	public @NonNull List<GenericWebClient.Artifact> fetchData() throws NoSuchElementException, InterruptedException, IOException {
		ArrayList<Artifact> artifacts = new ArrayList<>();
		// Requirements are fetched first, so under a limit they take the places before tests.
		this.fetchSub(this.sendGetJson("?command=getRequirementsTree"), null, artifacts, "r");
		this.fetchSub(this.sendGetJson("?command=getTestsTree"), null, artifacts, "t");
		return artifacts;
	}


	@Override
	public Collection<FieldInfo> fetchMetadata() {
		// A fixed list, so the reader can offer mapping properties without contacting a server.
		return List.of(
				FIELD_TEST_PREREQUISITES, 
				FIELD_PRIORITY, 
				FIELD_STATUS, 
				FIELD_TYPE);
	}


	/**			
	 * Return the cookie for authentification.
	 * @return Cookie for authentification
	 * @throws IOException if a communication error occurs while reading response
	 * @throws InterruptedException if a communication error occurs while sending request
	 * @throws HttpStatusException if the request failed
	 */
	private @Nullable HttpCookie getCookie() throws IOException, InterruptedException, HttpStatusException {
		// The login and password travel URL-encoded in the query string of a POST with an empty
		// body; the password text is String.valueOf of the PassString.
		URI uri = URI.create (String.format("%s/api?command=authenticate&username=%s&password=%s&userLanguage=en_US", mUrl,
				URLEncoder.encode(mLogin, StandardCharsets.UTF_8),
				URLEncoder.encode(String.valueOf(mPass), StandardCharsets.UTF_8)));

		var builder =  HttpRequest.newBuilder()
				.uri(uri)
				.POST(HttpRequest.BodyPublishers.ofString(""))
				.header("User-Agent", USER_AGENT)
				.header("Content-Type", "application/json")
				.header("X-Request-ID", UUID.randomUUID().toString());
		var request = builder.build();
		
		// Send message to get cookies
		var response = ConnectionHelper.send(request, HttpResponse.BodyHandlers.ofString());

		LOGGER.trace("Sending 'POST' request to URL {}/api?command=authenticate", mUrl);
		LOGGER.trace("Response Code : {}", response.statusCode());
        LOGGER.trace("Response body : {}", response.body());

		// Only statuses of 400 and above throw here; lower statuses go on to the cookie lookup.
		if (response.statusCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
			throw new HttpStatusException(response.statusCode(), response.body());
		}

		// Get cookie from response
		var jsessionId = response.headers()
				.allValues("Set-Cookie").stream()
				.flatMap (header -> HttpCookie.parse(header).stream())
				.filter (candidate -> "JSESSIONID".equalsIgnoreCase(candidate.getName()))
				.findFirst()
				.orElse(null);
		// Only whether a cookie arrived is logged, not its value; without a JSESSIONID cookie null
		// is returned.
		LOGGER.trace("Response cookie received : {}", jsessionId != null);

		return jsessionId;
	}


	@Override
	public String getHealthApiSuffix() {
		// The reader passes this to the connection file as the health-check suffix.
		return API_V1_SUFFIX + "?command=getInfo";
	}
}
