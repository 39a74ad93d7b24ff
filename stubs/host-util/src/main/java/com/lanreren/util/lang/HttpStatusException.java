/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.util.lang;

import java.io.IOException;

/** An HTTP answer with an error status. */
public class HttpStatusException extends IOException {
    private static final long serialVersionUID = 1L;
    private final int statusCode;

    public HttpStatusException(int pStatusCode, String pMessage) {
        super(pMessage);
        statusCode = pStatusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
