package com.lanreren.reader.plug.redmine;

import com.lanreren.reader.common.implement.cms.ConnectionFile;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Parse the connection file for Redmine project.
 * 
 */
public class RedmineConnectionFile {

	/** The redmine URL */
	private String serverURL;
	/** The redmine project ID */
	private String projectID;
	/** The query ID */
	private int queryId;
	/** The login */
	private String login;
	/** The password or API key */
	private String pass;
	/** Connection file content */
	private ConnectionFile.Content content;

	/**
	 * Load a connection file
	 * 
	 * @param pFile Connection file.
	 * @throws IOException Unable to parse the connection file.
	 */
	RedmineConnectionFile(final File pFile) throws IOException {
		content = ConnectionFile.Content.load(pFile);
		
		final String queryUrl = content.url();
		// A missing query line fails here, before any matching.
		if(queryUrl == null) {
			throw new IOException("Wrong format, missing 'query=' keyword.");
		}

		// Expected query URL: <protocol>://[<login>:<password>@]<host_port>/projects/<project_id>/issues?query_id=<query_id>
		final String regex = "(\\w+):\\/\\/(([-\\w.]+):(.+)@)?([-a-zA-Z0-9@:%._\\+~#=]{1,256})\\/projects\\/(.*)\\/issues\\?query_id=(\\d+)";
		final Pattern pattern = Pattern.compile(regex);
		final Matcher matcher = pattern.matcher(queryUrl);
		
		serverURL = null;
		// find() also accepts a match inside longer text. A query id above Integer.MAX_VALUE makes
		// parseInt throw NumberFormatException.
		if(matcher.find() && matcher.groupCount() == 7) {
			final String protocol = matcher.group(1);
			this.login = matcher.group(3);
			this.pass = matcher.group(4);
			final String domain = matcher.group(5);
			serverURL = protocol + "://" + domain;
			projectID = matcher.group(6);
			queryId = Integer.parseInt(matcher.group(7));
		}
			
		// serverURL stays null only when the query did not match.
		if(serverURL == null) {
			throw new IOException("Wrong query syntax, please check Redmine plugin help.");
		}
	}
	
	/**
	 * @return the redmine project id
	 */
	String getProjectID() {
		return projectID;
	}

	/**
	 * @return the query ID
	 */
	int getQueryID() {
		return queryId;
	}

	/**
	 * @return Redmine base URL
	 */
	String getServerUrl() {
		return serverURL;
	}

	/**
	 * @return the login
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return pass;
	}

	/**
	 * @return Customized path mapping.
	 */
	@Nullable List<ConnectionFile.@NonNull Mapping> getMapping() {
		return content.fieldMapping();
	}	
}
