// Stand-in for the host application: credentials for a remote server.
package org.bravibex.tm.domain.servers;

public interface Credentials {
    AuthenticationProtocol getImplementedProtocol();
}
