// Stand-in for the host application: missing or refused credentials for a bug tracker.
package org.bravibex.csp.core.bugtracker.core;

public class BugTrackerNoCredentialsException extends RuntimeException {
    public BugTrackerNoCredentialsException(String message, Throwable cause) {
        super(message, cause);
    }
}
