// Stand-in for the host application: the authentication protocols for remote servers.
package org.bravibex.tm.domain.servers;

public enum AuthenticationProtocol {
    BASIC_AUTH, OAUTH_1A
}
