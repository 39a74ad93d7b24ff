/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
module com.lanreren.reader.common {
    requires transitive com.lanreren.util;
    requires transitive java.desktop;
    requires com.fasterxml.jackson.databind;

    exports com.lanreren.reader.common.api;
    exports com.lanreren.reader.common.implement;
    exports com.lanreren.reader.common.implement.cms;
    exports com.lanreren.reader.common.implement.position;
    exports com.lanreren.reader.common.implement.headingstrategy;
    exports com.lanreren.reader.common.implement.reader;
    exports com.lanreren.reader.common.pluginapi;
    exports com.lanreren.shared;
}
