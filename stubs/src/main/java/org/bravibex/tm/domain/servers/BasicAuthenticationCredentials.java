// Stand-in for the host application: HTTP Basic credentials.
package org.bravibex.tm.domain.servers;

public class BasicAuthenticationCredentials implements Credentials {
    private final String username;
    private final char[] password;

    public BasicAuthenticationCredentials(String username, char[] password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() { return username; }
    public char[] getPassword() { return password; }

    @Override
    public AuthenticationProtocol getImplementedProtocol() {
        return AuthenticationProtocol.BASIC_AUTH;
    }
}
