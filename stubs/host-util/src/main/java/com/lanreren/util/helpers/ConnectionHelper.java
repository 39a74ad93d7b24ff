/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.util.helpers;

import com.lanreren.util.lang.NetworkAccessLockedException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** Network access of the host. */
public final class ConnectionHelper {

    private ConnectionHelper() {
    }

    /** An HTTP client with the given connect timeout. */
    public static HttpClient client(int pSeconds) {
        return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(pSeconds)).build();
    }

    public static <T> HttpResponse<T> send(HttpRequest pRequest, HttpResponse.BodyHandler<T> pHandler)
            throws IOException, InterruptedException {
        return client(3).send(pRequest, pHandler);
    }

    public static HttpURLConnection openHttpConnection(URL pUrl) throws IOException {
        return (HttpURLConnection) pUrl.openConnection();
    }

    /** The real host refuses when its settings forbid network access; this stand-in has no such setting. */
    public static void checkNetworkAccess(int pSeconds) throws NetworkAccessLockedException {
    }
}
