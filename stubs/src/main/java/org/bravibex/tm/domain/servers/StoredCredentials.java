// Stand-in for the host application: the app-level credentials stored for a bug tracker.
package org.bravibex.tm.domain.servers;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import org.bravibex.csp.core.bugtracker.domain.BugTracker;

@Entity
public class StoredCredentials {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @OneToOne
    private BugTracker server;
    @Enumerated(EnumType.STRING)
    private AuthenticationProtocol protocol;
    private String username;
    private String password;
    private String consumerKey;
    private String consumerSecret;
    private String token;
    private String tokenSecret;

    public Credentials toCredentials() {
        return protocol == AuthenticationProtocol.BASIC_AUTH
                ? new BasicAuthenticationCredentials(username, password.toCharArray())
                : new OAuth1aCredentials(consumerKey, consumerSecret, token, tokenSecret);
    }
}
