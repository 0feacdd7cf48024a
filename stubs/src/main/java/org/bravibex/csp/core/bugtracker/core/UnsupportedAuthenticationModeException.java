// Stand-in for the host application: an authentication protocol a bug tracker connector does not support.
package org.bravibex.csp.core.bugtracker.core;

public class UnsupportedAuthenticationModeException extends RuntimeException {
    public UnsupportedAuthenticationModeException(String protocol) {
        super(protocol);
    }
}
