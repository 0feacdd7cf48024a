// Stand-in for the host application: finds bug trackers.
package org.bravibex.tm.service.bugtracker;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;

@Service
@Transactional(readOnly = true)
public class BugTrackerFinderService {
    @PersistenceContext
    private EntityManager em;

    public BugTracker findById(Long id) {
        return em.find(BugTracker.class, id);
    }
}
