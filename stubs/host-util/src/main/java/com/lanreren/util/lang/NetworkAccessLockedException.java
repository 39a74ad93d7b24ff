/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.util.lang;

import java.io.IOException;

/** The host's settings forbid network access. */
public class NetworkAccessLockedException extends IOException {
    private static final long serialVersionUID = 1L;

    public NetworkAccessLockedException(String pMessage) {
        super(pMessage);
    }
}
