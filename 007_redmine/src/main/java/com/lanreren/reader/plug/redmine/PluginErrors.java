/*
 * Printf-style templates for the Redmine plugin's error messages; all but the unknown-field one
 * end with a REC code.
 */
package com.lanreren.reader.plug.redmine;

/**
 * The errors log by the plugin.
 */
public class PluginErrors {

    static final String ERROR1_CONNECT = "Unable to open the main page %s (REC 1).";
    static final String ERROR2_EMPTY = "Unable to retrieve issue list from '%s': %s (REC 2).";
    /**
     * The %d placeholder needs an integral query number, so formatting this with a string argument
     * throws.
     */
    static final String ERROR3_QUERY = "Unable to retrieve the query %d of the project %s (REC 3).";
    static final String ERROR4_AUTH = "%s (REC 4)";
    static final String ERROR5_NOTAUTH = "%s (REC 5).";
    static final String ERROR6_UNKNOWN_FIELD = "Unknown field %s.";
}
