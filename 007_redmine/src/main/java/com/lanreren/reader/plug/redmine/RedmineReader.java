/*
 * Reads issues of a Redmine saved query as table rows. checks parses the connection file and
 * probes the server's main page, and open then builds a GET-retrying HTTP client, creates the
 * Redmine manager and loads the query's issue list. open also fills two aligned lists: value
 * extractors and column names. Five fixed columns come first, then the mapped fields in mapping
 * order. Each read fetches one issue with its journals, applies every extractor and advances
 * index. eof, read, getPosition and getColumnNames rely on the state open sets, and closeFile
 * releases the client.
 */
package com.lanreren.reader.plug.redmine;

import com.lanreren.reader.common.api.CmsPlugin;
import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.reader.common.api.Reader;
import com.lanreren.reader.common.api.ReaderObject;
import com.lanreren.reader.common.implement.cms.ConnectionFile;
import com.lanreren.reader.common.implement.position.UrlPosition;
import com.lanreren.shared.StandardAttributes;
import com.lanreren.util.helpers.ConnectionHelper;
import com.lanreren.util.plugin.PluginInterface;
import com.lanreren.util.project.PassString;
import com.lanreren.util.project.PropertyDefinition;
import com.taskadapter.redmineapi.Include;
import com.taskadapter.redmineapi.NotAuthorizedException;
import com.taskadapter.redmineapi.NotFoundException;
import com.taskadapter.redmineapi.RedmineAuthenticationException;
import com.taskadapter.redmineapi.RedmineException;
import com.taskadapter.redmineapi.RedmineManager;
import com.taskadapter.redmineapi.RedmineManagerFactory;
import com.taskadapter.redmineapi.bean.CustomField;
import com.taskadapter.redmineapi.bean.Issue;
import com.taskadapter.redmineapi.bean.IssueCategory;
import com.taskadapter.redmineapi.bean.Property;
import com.taskadapter.redmineapi.bean.Tracker;
import com.taskadapter.redmineapi.bean.Version;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Open a connection with the project. This connection is kept until the project is closed. The REST API is used to retrieve an issue list and
 * obtain details pages of each issue. Issues are retrieved using pages of 100 items.
 */
public class RedmineReader implements ReaderObject, PluginInterface, CmsPlugin {

	/**
	 * Waits before each retry after a 503 answer: 1 s before the first retry and 3 s before the
	 * second, so there are at most two retries.
	 */
	private static final List<Integer> RETRY_DELAYS_SECONDS = List.of(1, 3);
	/**
	 * Total retry budget, counted from the first 503 answer and not from the start of the first
	 * attempt.
	 */
	private static final long RETRY_BUDGET_NANOS = TimeUnit.SECONDS.toNanos(15);

	/** Opened file */
	private File file;
	/** Current read position */
	private int index;
	/** The current issue source list */
	private List<Issue> issues;
	/** Redmine connection */
	private RedmineManager mgr;
	/** Owned HTTP client */
	private @Nullable CloseableHttpClient httpClient;
	/** Redmine connection file */
	private RedmineConnectionFile connect;
	/** The list of read operation on Redmine JSON node */
	private ArrayList<Function<Issue, Object>> fromFieldName;
	/**
	 * The list of field mapping from Redmine project toward Lanreren table columns
	 * </p>
	 * This list is aligned with <code>fromFieldName</code>. Both list have the same size and both have the same order.
	 */
	private ArrayList<String> toFieldName;

	@Override
	public boolean eof() {
		// An empty query result gives eof straight away.
		return index >= issues.size();
	}

	/**
	 * Implementation use the current issue ID to store as position.
	 */
	@Override
	public PositionInterface getPosition() throws IOException {
		// Past the last issue the position carries index 0 and no issue link or ID.
		if(eof()) {
			return new UrlPosition(file, 0);
		}
		final Issue issue = issues.get(index);
		// Example: index 3 holding issue 57 gives index 3, the link to issue 57 and the key "57".
		return new UrlPosition(file, index, URI.create(getIssueLink(issue)), issue.getId().toString());
	}

	@Override
	public void closeFile() throws IOException {
		// The field is cleared before close is called, so a failing close leaves no closed client
		// behind and a second call closes nothing.
		mgr = null;
		final CloseableHttpClient lClient = httpClient;
		httpClient = null;
		if(lClient != null) {
			lClient.close();
		}
	}

	@Override
	public void checks(final File pFile) throws IOException, UnsupportedOperationException {
		// Check that a internet access is available
		ConnectionHelper.checkNetworkAccess(3);

		file = pFile;
		// Throws IOException when the query URL does not match the expected form; file is set
		// first so getName works even then.
		connect = new RedmineConnectionFile(pFile);

		final URL mainpage = URI.create(connect.getServerUrl()).toURL();
		try {
			// The first attempt passes timeout 0, which checkMainPage turns into 100 s; only a 503
			// answer leads to retries.
			final int lStatus = getWithRetries(timeout -> checkMainPage(mainpage, timeout));
			// Any status other than 200 fails the check, redirects included.
			if(lStatus != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + lStatus);
			}
		} catch (IOException e) {
			// Keeps the original cause and adds the server URL to the message.
			throw new IOException(String.format("Unable to access to the project. Please check the server URL is compliant: %s", connect.getServerUrl())
					+ "\n" + e.getMessage(), e);
		}
	}

	@Override
	public void open(final File pFile) throws IOException {
		// Parses the connection file again and probes the server again, so connect and file are up
		// to date.
		checks(pFile);

		// The client is closed if opening fails and is stored in httpClient only after openSource
		// succeeds.
		final CloseableHttpClient lClient = create();
		try {
			openSource(lClient);
		} catch (IOException | RuntimeException e) {
			try {
				lClient.close();
			} catch (IOException closeError) {
				e.addSuppressed(closeError);
			}
			throw e;
		}
		httpClient = lClient;
	}

	private void openSource(final CloseableHttpClient pClient) throws IOException {
		try {
			if(connect.getLogin() == null) {
				// No credentials in the query URL means anonymous access.
				mgr = RedmineManagerFactory.createUnauthenticated(connect.getServerUrl(), pClient);
			} else {
				// Use user and API key.
				if(connect.getLogin() == null) {
					throw new IllegalStateException();
				}
				mgr = RedmineManagerFactory.createWithUserAuth(connect.getServerUrl(), connect.getLogin(), connect.getPassword(), pClient);
			}
			// The issue list is fetched in pages of 100 items.
			mgr.setObjectsPerPage(100);

			// Only the issue list is loaded here; read fetches each issue's full details later.
			issues = mgr.getIssueManager().getIssues(connect.getProjectID(), connect.getQueryID());

			// Retrieve the list of property access to map the properties
			final ArrayList<Property<?>> pl = new ArrayList<>();
			// Collects every static Property constant declared by Issue; Field.get ignores its
			// argument for static fields, and these constants let mapField match Redmine field
			// names.
			for(final Field f : Issue.class.getDeclaredFields()) {
				if(Modifier.isStatic(f.getModifiers()) && f.getType().equals(Property.class)) {
					pl.add((Property<?>)f.get(Property.class));
				}
			}

			fromFieldName = new ArrayList<>();
			toFieldName = new ArrayList<>();
			// Fixed columns, added in pairs so fromFieldName and toFieldName keep the same size
			// and order. Example: issue 42 gives ID "#42".
			fromFieldName.add(i -> "#" + i.getId());
			toFieldName.add(StandardAttributes.ID.toString());
			fromFieldName.add(i -> i.getSubject());
			toFieldName.add(StandardAttributes.TITLE.toString());
			fromFieldName.add(i -> i.getDescription());
			toFieldName.add(StandardAttributes.TEXT.toString());
			// Journal count is used as the version; journals are filled only because read asks for
			// Include.journals.
			fromFieldName.add(i -> i.getJournals().size());
			toFieldName.add(StandardAttributes.VERSION.toString());
			fromFieldName.add(i -> getIssueLink(i));
			toFieldName.add(StandardAttributes.POSITION.toString());

			final List<ConnectionFile.@NonNull Mapping> mappings = connect.getMapping();
			// With no mapping section only the five fixed columns exist.
			if(mappings != null) {
				for(final ConnectionFile.Mapping mapping : mappings) {
					mapField(pl, mapping.from(), mapping.to());
				}
			}

		} catch(final NotAuthorizedException e) {
			// Each Redmine failure becomes an IOException; only the general RedmineException case
			// and the reflection case keep the cause.
			throw new IOException(String.format("Access to the query is not granted for the user: %s.", e.getMessage()));
		} catch(final RedmineAuthenticationException e) {
			throw new IOException(String.format("Wrong login, wrong password or wrong API key.", e.getMessage()));
		} catch(final NotFoundException e) {
			throw new IOException(String.format("Unable to retrieve the query %d of the project %s.", connect.getQueryID(), connect.getProjectID()));
		} catch(final RedmineException e) {
			throw new IOException(String.format("Unable to retrieve issue list from '%s': %s.", connect.getServerUrl(), e.getMessage()), e);
		} catch(IllegalArgumentException | IllegalAccessException e) {
			// Raised by the reflective reads of the Property constants.
			throw new IOException(e);
		}
	}

	/**
	 * Adding mapped field of the Redmine tracker into a Lanreren table
	 * 
	 * @param pSystemFieldProperties System fields for Redmine tracker.
	 * @param pFromFieldName Source field on the Redmine tracker.
	 * @param pToFieldName Trace table field on the Lanreren table.
	 * @throws IOException The target field name is a system field.
	 */
	private void mapField(final ArrayList<Property<?>> pSystemFieldProperties, final String pFromFieldName, final String pToFieldName) throws IOException {
		// Check that the pToFieldName is not a system field
		Function<Issue, Object> f = null;
		// Target names that are standard system attributes are rejected; non-system standard names
		// and free names are accepted.
		final StandardAttributes std = StandardAttributes.from(pToFieldName);
		if(std != null && std.isSystem()) {
			throw new IOException(
					String.format("The field '%s' is a Lanreren reserved system field. It cannot be mapped to a custom field. Please choose another name.", pToFieldName));
		}

		// Search for a system mapped field. use this definition field
		for(final Property<?> prop : pSystemFieldProperties) {
			// The loop does not break, so if two properties share the name the last one wins.
			if(prop.getName().equals(pFromFieldName)) {
				// Reads the raw stored value; null becomes empty, and category, tracker and
				// version objects become their names. Other values are returned as they are and
				// turned into text by read.
				f = i -> {
					Object obj = i.getStorage().get(prop);
					if(obj == null) {
						obj = "";
					} else if(obj instanceof IssueCategory) {
						obj = ((IssueCategory)obj).getName();
					} else if(obj instanceof Tracker) {
						obj = ((Tracker)obj).getName();
					} else if(obj instanceof Version) {
						obj = ((Version)obj).getName();
					}
					return obj;
				};
			}
		}

		// Not found: assume the field name is a custom field, otherwise unexpected field name
		if(f == null) {
			// Fallback resolved at read time: a name that matches no custom field on the issue
			// puts an error text into the cell instead of failing the read.
			f = i -> {
				final CustomField cf = i.getCustomFieldByName(pFromFieldName);
				if(cf == null) {
					return String.format("Unknown field '%s'. Please check that the connection file only maps valid fields.", pFromFieldName);
				} else {
					// A custom field without a value gives an empty cell.
					if(cf.getValue() != null) {
						return cf.getValue();
					}
				}
				return "";
			};
		}

		// Both lists grow together, so column order matches extractor order.
		fromFieldName.add(f);
		toFieldName.add(pToFieldName);
	}

	@Override
	public Reader prototype() {
		// Returns a new reader with no file or connection; it must be opened before use.
		return new RedmineReader();
	}

	@Override
	public String[] getExtensions() {
		return new String[] { "redmine" };
	}

	@Override
	public String getName() {
		// file is set by checks, so this needs checks or open to have run.
		return file.getName();
	}

	@Override
	public String[] getColumnNames() {
		// Names come in the same order as the values read returns.
		final String[] array = new String[toFieldName.size()];
		return toFieldName.toArray(array);
	}

	@Override
	public String[] read() throws IOException {
		// Needs eof to be false; List.get throws when index is past the end.
		final Issue issue = issues.get(index);

		// Read the details of the issue
		final Issue issueDetails;
		try {			
			// Retrieve the issue details including the journal (Redmine equivalent of JIRA's comment)
			issueDetails = mgr.getIssueManager().getIssueById(issue.getId(), Include.journals);
		} catch(final RedmineException e) {
			throw new IOException(String.format("Unexpected error while reading issue %s: %s", issue.getId(), e.getMessage()), e);
		}

		final List<String> result = new ArrayList<>();
		for(final Function<Issue, Object> l : fromFieldName) {
			final Object eval = l.apply(issueDetails);
			// A null extractor result becomes an empty cell, so every row has one entry per
			// column.
			result.add(eval == null ? "" : eval.toString());
		}

		// index moves only after the detail fetch succeeds, so after an IOException the same issue
		// is read again.
		index++;
		
		final String[] array = new String[result.size()];
		return result.toArray(array);
	}

	/**
	 * Add the target URL to access to the details page of the issue.
	 * 
	 * @param pIssue Issue source.
	 * @return the URL
	 */
	private String getIssueLink(final Issue pIssue) {
		return String.format("%s/issues/%s", connect.getServerUrl(), pIssue.getId().toString());
	}

	/**
	 * @return the file to read
	 */
	public File getFile() {
		return file;
	}

	private static CloseableHttpClient create() {
		// 100 000 ms, that is 100 s, for connecting, socket reads and leasing a pooled connection.
		final RequestConfig lConfig = RequestConfig.custom().setConnectTimeout(100_000).setSocketTimeout(100_000).setConnectionRequestTimeout(100_000)
				.build();
		// The wrapper adds 503 retries to GET requests only.
		return new RetryingClient(HttpClients.custom().setDefaultRequestConfig(lConfig).build(), lConfig);
	}

	/**
	 * Timeout 0 means the first attempt and maps to 100 s. A 503 is thrown as
	 * HttpResponseException so getWithRetries can retry it, and the connection is always
	 * disconnected.
	 */
	private static int checkMainPage(final URL pUrl, final int pTimeoutMs) throws IOException {
		final HttpURLConnection lConnection = ConnectionHelper.openHttpConnection(pUrl);
		try {
			lConnection.setConnectTimeout(pTimeoutMs == 0 ? 100_000 : pTimeoutMs);
			lConnection.setReadTimeout(pTimeoutMs == 0 ? 100_000 : pTimeoutMs);
			final int lStatus = lConnection.getResponseCode();
			if(lStatus == HttpStatus.SC_SERVICE_UNAVAILABLE) {
				throw new HttpResponseException(lStatus, lConnection.getResponseMessage());
			}
			return lStatus;
		} finally {
			lConnection.disconnect();
		}
	}

	/**
	 * Runs the first attempt inline with timeout 0; only a 503 HttpResponseException starts
	 * retries. Trace: first 503, deadline = now + 15 s; 15 s > 1 s, so sleep 1 s and retry with
	 * about 14 000 ms; on another 503, about 13 s > 3 s, so sleep 3 s and retry with about 10 000
	 * ms; after that the last 503 is thrown.
	 */
	private static <T> T getWithRetries(final GetRequest<T> pRequest) throws IOException {
		try {
			return pRequest.execute(0);
		} catch(final HttpResponseException e) {
			if(e.getStatusCode() != HttpStatus.SC_SERVICE_UNAVAILABLE) {
				throw e;
			}

			HttpResponseException lLastUnavailable = e;
			final long lDeadline = System.nanoTime() + RETRY_BUDGET_NANOS;
			for(final int lDelay : RETRY_DELAYS_SECONDS) {
				final long lDelayNanos = TimeUnit.SECONDS.toNanos(lDelay);
				// A retry is skipped when the remaining budget is not more than its delay.
				if(lDeadline - System.nanoTime() <= lDelayNanos) {
					break;
				}
				FutureTask<T> lAttempt = null;
				try {
					TimeUnit.NANOSECONDS.sleep(lDelayNanos);
					final long lRemaining = lDeadline - System.nanoTime();
					if(lRemaining <= 0) {
						break;
					}
					// At least 1 ms, because 0 would select the 100 s first-attempt path in the
					// request.
					final int lTimeoutMs = Math.max(1, (int)TimeUnit.NANOSECONDS.toMillis(lRemaining));
					lAttempt = new FutureTask<>(() -> pRequest.execute(lTimeoutMs));
					// Running the attempt in its own virtual thread lets get bound the wall time,
					// whatever the request's own timeouts do.
					Thread.ofVirtual().name("redmine-get-retry").start(lAttempt);
					// max(0, …) keeps the wait from going negative once the deadline has passed.
					return lAttempt.get(Math.max(0, lDeadline - System.nanoTime()), TimeUnit.NANOSECONDS);
				} catch(final InterruptedException e1) {
					// Restores the interrupt flag before reporting the interruption as an
					// InterruptedIOException.
					Thread.currentThread().interrupt();
					final InterruptedIOException lInterrupted = new InterruptedIOException("Redmine GET retry interrupted");
					lInterrupted.initCause(e1);
					throw lInterrupted;
				} catch(final TimeoutException e1) {
					// The attempt did not finish before the budget ran out.
					throw new IOException(lLastUnavailable.getMessage() + " (retry budget exhausted)", e1);
				} catch(final ExecutionException e1) {
					final Throwable lCause = e1.getCause();
					// Another 503 moves on to the next delay; any other failure ends the retries
					// with that cause.
					if(lCause instanceof HttpResponseException lResponse && lResponse.getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
						lLastUnavailable = lResponse;
					} else {
						throw new IOException(lLastUnavailable.getMessage() + " (retry failed): " + lCause.getMessage(), lCause);
					}
				} finally {
					// Interrupts an attempt still running after a timeout or interruption so its
					// thread does not keep working.
					if(lAttempt != null && !lAttempt.isDone()) {
						lAttempt.cancel(true);
					}
				}
			}
			// Reached when every delay has been tried or the budget is too small for the next one.
			throw lLastUnavailable;
		}
	}

	@NullMarked
	@FunctionalInterface
	private interface GetRequest<T> {
		/**
		 * pTimeoutMs is 0 on the first attempt and a positive remaining budget on each retry.
		 */
		T execute(int pTimeoutMs) throws IOException;
	}

	@NullMarked
	private static final class RetryingClient extends CloseableHttpClient {

		private final CloseableHttpClient delegate;
		private final RequestConfig config;

		RetryingClient(final CloseableHttpClient pDelegate, final RequestConfig pConfig) {
			delegate = pDelegate;
			config = pConfig;
		}

		@Override
		protected CloseableHttpResponse doExecute(final @Nullable HttpHost pTarget, final HttpRequest pRequest, final @Nullable HttpContext pContext)
				throws IOException {
			// Non-GET requests are passed through once and never repeated.
			if(!HttpGet.METHOD_NAME.equals(pRequest.getRequestLine().getMethod())) {
				return delegate.execute(pTarget, pRequest, pContext);
			}
			return getWithRetries(timeout -> executeGet(pTarget, pRequest, pContext, timeout));
		}

		private CloseableHttpResponse executeGet(final @Nullable HttpHost pTarget, final HttpRequest pRequest, final @Nullable HttpContext pContext,
				final int pTimeoutMs) throws IOException {
			// First attempt: sends the original request as is; a non-503 response is returned
			// unbuffered, and a 503 response is closed before the exception is thrown.
			if(pTimeoutMs == 0) {
				final CloseableHttpResponse lInitial = delegate.execute(pTarget, pRequest, pContext);
				if(lInitial.getStatusLine().getStatusCode() != HttpStatus.SC_SERVICE_UNAVAILABLE) {
					return lInitial;
				}
				try(CloseableHttpResponse response = lInitial) {
					throw new HttpResponseException(HttpStatus.SC_SERVICE_UNAVAILABLE, lInitial.getStatusLine().getReasonPhrase());
				}
			}

			// Retries use the remaining budget for all three timeouts.
			final RequestConfig lConfig = RequestConfig.copy(config).setConnectTimeout(pTimeoutMs).setSocketTimeout(pTimeoutMs)
					.setConnectionRequestTimeout(pTimeoutMs).build();
			// Builds a copy with the new config, so the caller's request is not changed.
			final HttpUriRequest lRequest = RequestBuilder.copy(pRequest).setConfig(lConfig).build();
			// try-with-resources closes the response on return, so the entity is buffered in
			// memory first to keep the body readable by the caller.
			try(final CloseableHttpResponse lResponse = delegate.execute(pTarget, lRequest, pContext)) {
				if(lResponse.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
					throw new HttpResponseException(HttpStatus.SC_SERVICE_UNAVAILABLE, lResponse.getStatusLine().getReasonPhrase());
				}
				final HttpEntity lEntity = lResponse.getEntity();
				if(lEntity != null) {
					lResponse.setEntity(new BufferedHttpEntity(lEntity));
				}
				return lResponse;
			}
		}

		@Override
		public void close() throws IOException {
			// Closes the underlying client that RetryingClient delegates to.
			delegate.close();
		}

		@Override
		@Deprecated
		public HttpParams getParams() {
			return delegate.getParams();
		}

		@Override
		@Deprecated
		public ClientConnectionManager getConnectionManager() {
			return delegate.getConnectionManager();
		}
	}

	@Override
	public String getCmsName() {
		return "Redmine";
	}

	@Override
	public Icon getCmsIcon() {
		return new ImageIcon(RedmineReader.class.getResource("/plugin-redmine-icon-16x16.png"));
	}

	@Override
	public List<PropertyDefinition> getCmsConnectionProperties() {
		final URI defaultServer = URI.create("https://your_domain/projects/redmine/issues?query_id=1234");
		final String defaultLogin = "";
		final PassString defaultPass = PassString.EMPTY;
		// Base settings built from the example query URL and an empty login and password.
		final ArrayList<PropertyDefinition> props = ConnectionFile.Content.getCmsMainSettings(defaultServer, defaultLogin, defaultPass);

		// Due to provided URL
		props.stream().filter(p -> p.getID().equals("filterIdRegex")).findAny().ifPresent(p -> props.remove(p));
		props.stream().filter(p -> p.getID().equals("limit")).findAny().ifPresent(p -> props.remove(p));
		props.stream().filter(p -> p.getID().equals("login")).findAny().ifPresent(p -> props.remove(p));
		props.stream().filter(p -> p.getID().equals("pass")).findAny().ifPresent(p -> props.remove(p));

		// Add attribute mapping.
		final List<String> fields = List.of("projectName", "tracker", "issueCategory", "createdOn", "startDate", "dueDate", "updatedOn", "closedOn",
				"assigneeName", "authorName", "priorityText", "statusName", "targetVersion", "doneRatio", "estimatedHours", "spentHours", "privateIssue", "parentId");
		final String format = "[Facultative]\nEnter the field name in Lanreren to present the value of %s field in Redmine project. If empty this field is not loaded from Redmine.";
		for(final String f : fields) {
			// The property ID is the Redmine field name, for example "tracker" with the title
			// "Mapping for tracker".
			final PropertyDefinition prop = PropertyDefinition.of(f, String.format("Mapping for %s", f), String.format(format, f), "");
			props.add(prop);
		}

		return props;
	}

	@Override
	public URI getCmsHelpPage() {
		return URI.create("https://docs.example/manual/ref_input_formats.html#redmine-reader");
	}
}
