// Stand-in for the host application: its own key/value settings.
package org.bravibex.tm.service.configuration;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.configuration.ConfigurationEntry;

@Service
@Transactional
public class ConfigurationService {
    @PersistenceContext
    private EntityManager em;

    public String findConfiguration(String key) {
        ConfigurationEntry entry = em.find(ConfigurationEntry.class, key);
        return entry == null ? null : entry.getConfigValue();
    }

    public void createNewConfiguration(String key, String value) {
        em.persist(new ConfigurationEntry(key, value));
    }

    public void updateConfiguration(String key, String value) {
        em.merge(new ConfigurationEntry(key, value));
    }
}
