package com.lanreren.reader.plug.xqual;

import com.lanreren.util.project.PassString;
import com.lanreren.util.project.RegExString;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Interface for a Web client that can fill the fields of a {@link GenericWebReader} object.
 */
public interface GenericWebClient {
	
	/**
	 * Connect to the server.
	 * @param url server URL
	 * @param login login to connect (or {@code Optional.empty()} if not needed)
	 * @param pass password for login (or {@code Optional.empty()} if not needed)
	 * @param filterIdRegex optional pattern that artifact identifiers must match
	 * @param limit max number of issues to fetch
	 * @throws Exception if login or password is missing or if connection failed
	 */
	GenericWebClient connect(String url, Optional<String> login, Optional<PassString> pass, Optional<RegExString> filterIdRegex, Integer limit) throws Exception;

	/**
	 * Fetch all artifacts.
	 * @return list of artifacts
	 * @throws NoSuchElementException if response does not contain required fields
	 */
	@NonNull List<Artifact> fetchData() throws NoSuchElementException, InterruptedException, IOException;

	/**
	 * Fetch all specific fields.
	 * @return list of field metadata (or {@code null} if there in no specific fields)
	 */
	@Nullable Collection<FieldInfo> fetchMetadata();
	
	/**
	 * Get URL for server health check.
	 * @return URL for healthcheck
	 */
	String getHealthApiSuffix();
	
	// ===================================================================================================== //
	// Data model
	// ===================================================================================================== //
	
	/**
	 * Metadata for a field in {@link Artifact}.
	 * @param from internal field key (to get the value from a {@link Artifact} object)
	 * @param internalId field name on the remote server
	 * @param description long description
	 * @param type type of field
	 */
	record FieldInfo (String from, String internalId, String description, Class<?> type) {
		
		/**
		 * Equality uses only the internal key from. Two FieldInfo values with the same key but a
		 * different server name, description or type are the same entry in a set or map.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof FieldInfo other) {
				return Objects.equals(from, other.from);
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Hashing only from keeps this consistent with equals.
			return Objects.hash(from);
		}
	}

	/**
	 * Represents an artifact managed by a server.
	 */
	class Artifact {
		
		/** Get a short text representation of the artifact. */
		@Override
		public @NonNull String toString() { return "Issue [id=" + mId + ", title=" + mTitle + "]"; }
		
		// ---------------------------------------------------------------------------------------------- //
		// Attributes
		// ---------------------------------------------------------------------------------------------- //

		protected String mId;
		protected String mTitle;
		protected String mDesc;
		protected String mVersion;
		protected URI mPosition;
		/**
		 * Lookups match on FieldInfo.from alone, because of the record's equals and hashCode.
		 */
		protected HashMap<FieldInfo, Object> mCustoms = new HashMap<>();
		protected ArrayList<String> mCoveredIds = new ArrayList<>();
		
		// ---------------------------------------------------------------------------------------------- //
		// Internal API
		// ---------------------------------------------------------------------------------------------- //
		
		public static Artifact create(String id, String title, String description, String version, URI position) {
			// Fields are stored as given, with no null checks. Customs and coverage start empty.
			Artifact o = new Artifact();
			o.mId = id;
			o.mTitle = title;
			o.mDesc = description;
			o.mVersion = version;
			o.mPosition = position;
			return o;
		}

		/**
		 * Each field may be set once per artifact. A second call with an equal key throws, but by
		 * then put has already stored the new value. A previously stored null is not detected,
		 * since put then returns null.
		 */
		void set(FieldInfo fieldKey, Object fieldValue) {
			var old = mCustoms.put(fieldKey, fieldValue);
			if (old != null) {
				throw new IllegalArgumentException("Already registered field : " + fieldKey);
			}
		}

		/**
		 * Duplicates and insertion order are kept. Each entry later becomes one coverage row in
		 * the reader.
		 */
		void addCoverage(String coveredArtifactID) {
			mCoveredIds.add(coveredArtifactID);
		}
		
		// ---------------------------------------------------------------------------------------------- //
		// External API
		// ---------------------------------------------------------------------------------------------- //
		
		/** Get the artifact title */
		String title() { return mTitle; }

		/** Get the artifact version */
		String version() { return mVersion; }
		
		/** Get the artifact identifier on the remote server. */
		String id() { return mId; }

		/** Get the artifact description. */
		String description() { return mDesc; }

		/** Get the artifact URL position. */
		URI position() { return mPosition; }
		
		/** Get all customs fields. */
		HashMap<FieldInfo, Object> customs() { return mCustoms; }
		
		/**
		 * Get id of all covered artifacts.
		 * @return id of all covered artifacts (empty if none)
		 */
		Collection<String> coveredIds() { return mCoveredIds; }
	}
}
