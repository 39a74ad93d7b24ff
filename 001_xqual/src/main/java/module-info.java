module com.lanreren.reader.plug.xqual {
	requires transitive com.lanreren.reader.common;
	requires org.slf4j;
	requires java.net.http;
	requires com.lanreren.util;
	
    exports com.lanreren.reader.plug.xqual;
}
