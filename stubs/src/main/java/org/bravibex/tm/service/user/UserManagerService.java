// Stand-in for the host application: figures about its users.
package org.bravibex.tm.service.user;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class UserManagerService {
    @PersistenceContext
    private EntityManager em;

    public int countAllActiveUsersAssignedToAtLeastOneProject() {
        return em.createQuery("select count(distinct u) from User u join u.projects p where u.active = :active", Long.class)
                .setParameter("active", true).getSingleResult().intValue();
    }
}
