/**
 * Declares the XQual plugin module, the platform, HTTP, JSON and logging modules it requires, and
 * its exported package.
 */
module com.lanreren.reader.plug.xqual {
	requires transitive com.lanreren.reader.common;
	requires org.slf4j;
	requires java.net.http;
	requires com.lanreren.util;
	requires com.fasterxml.jackson.databind;
	requires static org.jspecify;
	
    exports com.lanreren.reader.plug.xqual;
}
