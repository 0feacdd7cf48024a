// Stand-in for the host application: gives the app-level credentials stored for a bug tracker.
package org.bravibex.tm.service.servers;

import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.domain.servers.StoredCredentials;

@Service
@Transactional(readOnly = true)
public class CredentialsProvider {
    @PersistenceContext
    private EntityManager em;

    public Optional<Credentials> getAppLevelCredentials(BugTracker server) {
        return em.createQuery("select c from StoredCredentials c where c.server.id = :serverId", StoredCredentials.class)
                .setParameter("serverId", server.getId()).getResultStream().findFirst().map(StoredCredentials::toCredentials);
    }

    public boolean hasAppLevelCredentials(BugTracker server) {
        return getAppLevelCredentials(server).isPresent();
    }
}
