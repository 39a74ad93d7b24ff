/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
module com.lanreren.util {
    requires transitive java.net.http;

    exports com.lanreren.util.plugin;
    exports com.lanreren.util.project;
    exports com.lanreren.util.lang;
    exports com.lanreren.util.helpers;
}
