/*
 * Reads artifacts from a web server as table rows. open loads the connection file, has the
 * subclass's client log in and fetch every artifact, then builds a column mapping whose functions
 * turn each artifact into row values. For every id an artifact lists as covered, an extra row is
 * appended that carries that id and points back at the listing artifact, filling the coverage
 * columns. After open, eof, getPosition and read share one artifact list and one index. closeFile
 * clears that state, so open must run again before further reads.
 */
package com.lanreren.reader.plug.xqual;

import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.reader.common.api.Reader;
import com.lanreren.reader.common.api.ReaderObject;
import com.lanreren.reader.common.implement.cms.ConnectionFile;
import com.lanreren.reader.common.implement.cms.FieldMapping;
import com.lanreren.reader.common.implement.position.UrlPosition;
import com.lanreren.shared.StandardAttributes;
import com.lanreren.util.lang.HttpStatusException;
import com.lanreren.util.lang.NetworkAccessLockedException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * Generic Reader implementation that can be hooked to any Web-based ALM (Application Lifecycle Managemant) systems in order to retreave artifacts.
 * It is based on the {@link GenericWebClient} program interface to get the artifacts from CMS servers 
 * and {@link FieldMapping} implementation to get field values from objects retrieved from the server.
 */
public abstract class GenericWebReader implements ReaderObject {

	/**
	 * Called by open and by checks to get a fresh client each time; its health-check suffix is
	 * handed to the connection file.
	 */
	protected abstract GenericWebClient createClient();

	// --------------------------------------------------------------------------------------------------------------------- //
	// Attributes
	// --------------------------------------------------------------------------------------------------------------------- //

	/** Connector. */
	protected ConnectionFile connect;

	/** All artifacts. */
	protected List<GenericWebClient.Artifact> artifacts;
	
	/** All fields to read. */
	protected FieldMapping <GenericWebClient.Artifact> mapping;

	/** current object index. */
	protected int index;
	
	// --------------------------------------------------------------------------------------------------------------------- //
	// Internal API
	// --------------------------------------------------------------------------------------------------------------------- //

	@Override
	public void open(File file) throws IOException {

		// Create the client
		GenericWebClient client = createClient();
		// A connection file kept from an earlier checks call is reused; closeFile resets it to
		// null so the next open parses the file again.
		if (connect == null) {
			connect = ConnectionFile.create(file, client.getHealthApiSuffix());
		}

		// Failures below become IOExceptions, except NetworkAccessLockedException and HTTP
		// statuses other than 400, 401, 403 and 404, which are rethrown as they are.
		try {
			// Get data from distant server
			client.connect(connect.getServer(), connect.getLogin(), connect.getPassword(), connect.getFilterIdRegex(), connect.getLimit());
			artifacts = client.fetchData();
			// Ids must be unique here: Collectors.toMap throws IllegalStateException when two
			// fetched artifacts share an id, and the last catch wraps it in an IOException.
			Map<String, GenericWebClient.Artifact> mapId2Art = artifacts.stream().collect (Collectors.toMap(artifact -> artifact.id(), artifact -> artifact));

			// Create duplicated artifact for each cover item
			class ArtifactWithChild extends GenericWebClient.Artifact {
				/**
				 * The artifact whose coverage list named this row's id; its position and id feed
				 * the coverage position column.
				 */
				private GenericWebClient.Artifact mChild;
				/**
				 * Only the id is set, so title, description, version and position stay null in
				 * these rows.
				 */
				ArtifactWithChild(String id, GenericWebClient.Artifact child) {
					mId = id;
					mChild = child;
				}
			}
			var parents = new ArrayList<GenericWebClient.Artifact>();
			for (var child: artifacts) {
				for (var parentId : child.coveredIds()) {
					// Growth is bounded by the map size, not the list. Once the map holds limit
					// entries the inner loop stops, and since the map never shrinks each later
					// child stops at once too. Example: with limit 10 and 9 fetched artifacts,
					// rows keep being added until the first id not already in the map raises the
					// size to 10.
					if (mapId2Art.size() >= connect.getLimit()) { // check limit
						break;
					}
					else {
						var e = new ArtifactWithChild(parentId, child);
						parents.add(e);
						// A fetched artifact keeps its map entry; only ids never fetched map to
						// their first coverage row.
						if (!mapId2Art.containsKey(parentId)) {
							mapId2Art.put(parentId, e);
						}
					}
				}
			}
			// Coverage rows come after all fetched artifacts, so the fetched ones keep indexes 0
			// to n-1.
			artifacts.addAll(parents);
			
			// Create all columns properly
			mapping = new FieldMapping<>();
			mapping.addStandardField(item -> item.id(), StandardAttributes.ID);
			mapping.addStandardField(item -> item.title(), StandardAttributes.TITLE);
			mapping.addStandardField(item -> item.description(), StandardAttributes.TEXT);
			mapping.addStandardField(item -> item.version(), StandardAttributes.VERSION);
			// After reading row 0 the index is 1, so the position records 0; coverage rows get no
			// position.
			mapping.addStandardField(item -> item instanceof ArtifactWithChild ? null : new UrlPosition(this.connect.getFile(), this.index - 1, item.position(), item.id()), StandardAttributes.POSITION); // read() has already moved index on
			var fieldDef = client.fetchMetadata();

			// Create all customs fields
			List<ConnectionFile.@NonNull Mapping> mappings = this.connect.getMapping();
			// With no mappings in the connection file or no metadata from the client, no custom
			// column is added.
			if (mappings != null && fieldDef != null) {
				for (ConnectionFile.Mapping connectionMapping: mappings) {
					// A mapping whose from key is absent from the client's metadata aborts open
					// with an IOException naming that key; the final catch keeps its message.
					GenericWebClient.FieldInfo field = fieldDef.stream()
							.filter(f -> f.from().equals(connectionMapping.from()))
							.findFirst()
							.orElseThrow(() -> new IOException(String.format("Unknown field '%s'. Please check that the connection file only maps valid fields.", connectionMapping.from())));
					// FieldInfo equality compares only the from key, so this finds the value
					// stored under the client's own FieldInfo; an absent value yields null.
					Function<GenericWebClient.Artifact, Object> func = artifact -> artifact.customs().get(field);
					mapping.addCustomField(func, connectionMapping.to());
				}
			}

			// Add a custom column if it is a coverage item
			mapping.addStandardField(item -> item instanceof ArtifactWithChild ? this.connect.getFile() : null, StandardAttributes.COVERAGE_DOC);
			// The coverage position points at the covering artifact's URI and id, with -1 as
			// index.
			mapping.addStandardField(item -> item instanceof ArtifactWithChild ? new UrlPosition(this.connect.getFile(), -1, ((ArtifactWithChild)item).mChild.mPosition, ((ArtifactWithChild)item).mChild.id()) : null, StandardAttributes.COVERAGE_POS);
			mapping.addStandardField(item -> item instanceof ArtifactWithChild ? "FULL" : null, StandardAttributes.COVERAGE_STATUS);

			// Get the coverted version
			mapping.addStandardField(item -> {
				var artifact = mapId2Art.get(item.mId); // Always no null : contains the artifact or the duplicated artifact for cover item
				// Since the map prefers fetched artifacts, a coverage row whose id was fetched
				// reports that artifact's version; otherwise the map gives a coverage row, whose
				// version is null.
				if (item instanceof ArtifactWithChild) {
					return artifact != null ? artifact.mVersion : null;
				}
				else {
					return null;
				}
			}, StandardAttributes.COVERAGE_VERSIONCOV);
		}
		catch (HttpStatusException e) {
			// Transmit transformed exception thanks to status code sent by the server
			switch (e.getStatusCode()) {
			// Each of these four statuses becomes an IOException with a message for the user.
			case HttpURLConnection.HTTP_BAD_REQUEST: 
				throw new IOException(String.format("Unable to access to the project. Please check the server URL is compliant: %s", e.getMessage()));
			case HttpURLConnection.HTTP_UNAUTHORIZED: 
				throw new IOException("Wrong login, wrong password or wrong API key.");
			case HttpURLConnection.HTTP_FORBIDDEN: 
				throw new IOException(String.format("Access to the query is not granted for the user: %s.", e.getMessage()));
			case HttpURLConnection.HTTP_NOT_FOUND: 
				throw new IOException(String.format("Query syntax '%s' is not supported.", connect.getUrl()));
			default:
				throw e;
			}
		}
		catch (NoSuchElementException e) { 
			// fetchData declares this exception for responses lacking required fields; its message
			// is used as the field name.
			throw new IOException(String.format("Unknown field '%s'. Please check that the connection file only maps valid fields.", e.getMessage())); 
		}
		catch (NetworkAccessLockedException e) { 
			throw e; // keep the exception as is.
		}
		catch (Exception e) {
			// The interrupt flag is restored before wrapping so callers can still see the
			// interruption.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new IOException (e.getMessage(), e);
		}
	}

	@Override
	public void closeFile () throws IOException {
		// Clearing connect makes the next open reread the connection file; eof, read and getFile
		// need open to run first.
		connect = null;
		index = 0;
		artifacts = null;
		mapping = null;
	}

	public abstract Reader prototype();

	public abstract String[] getExtensions();
	
	@Override
	public File getFile() {
		return connect.getFile();
	}

	@Override
	public boolean eof() {
		// True once every fetched and coverage row has been read, and at once for an empty list.
		return index >= artifacts.size();
	}
	
	@Override
	public PositionInterface getPosition() throws IOException {
		if (this.eof()) {
			return new UrlPosition(connect.getFile(), 0);
		}
		else {
			GenericWebClient.Artifact i = artifacts.get(index);
			// The index here is the row not yet read, whereas the position column subtracts one
			// after read.
			return new UrlPosition(connect.getFile(), this.index, i.position(), i.id()); 
		}
	}

	@Override
	public Object[] read() throws IOException {
		// The post-increment returns the current row and advances the index that the position
		// column relies on; reading past eof hits the list's index check.
		GenericWebClient.Artifact artifact = artifacts.get(index++);
		return mapping.getColumnValues(artifact);
	}

	@Override
	public String[] getColumnNames() {
		return mapping.getColumnNames();
	}

	// --------------------------------------------------------------------------------------------------------------------- //
	// External API
	// --------------------------------------------------------------------------------------------------------------------- //

	@Override
	public void checks(File file) throws IOException, UnsupportedOperationException {
		GenericWebClient client = createClient();
		// Stores the parsed connection file so that the next open reuses it instead of parsing
		// again.
		connect = ConnectionFile.create(file, client.getHealthApiSuffix());
	}
}
