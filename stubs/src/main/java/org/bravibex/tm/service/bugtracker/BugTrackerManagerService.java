// Stand-in for the host application: lists the bug trackers of a kind.
package org.bravibex.tm.service.bugtracker;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;

@Service
@Transactional(readOnly = true)
public class BugTrackerManagerService {
    @PersistenceContext
    private EntityManager em;

    /** A mutable list: callers add to it. */
    public List<BugTracker> findByKind(String kind) {
        return new ArrayList<>(em.createQuery("select b from BugTracker b where b.kind = :kind order by b.id", BugTracker.class)
                .setParameter("kind", kind).getResultList());
    }
}
