// Stand-in for the host application: the plug-in configurations of projects.
package org.bravibex.tm.service.project;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.project.PluginConfiguration;

@Service
@Transactional
public class GenericProjectManagerService {
    @PersistenceContext
    private EntityManager em;

    public Map<String, String> getPluginConfiguration(Long projectId, WorkspaceType workspace, String pluginId) {
        return find(projectId, workspace, pluginId).map(c -> new HashMap<>(c.getEntries())).orElseGet(HashMap::new);
    }

    public Map<String, String> getPluginConfigurationWithoutCheck(Long projectId, WorkspaceType workspace, String pluginId) {
        return getPluginConfiguration(projectId, workspace, pluginId);
    }

    /** Replaces the whole configuration; an empty one leaves the project with none. */
    public void storePluginConfiguration(Long projectId, WorkspaceType workspace, String pluginId, Map<String, String> configuration) {
        Optional<PluginConfiguration> stored = find(projectId, workspace, pluginId);
        if (configuration.isEmpty()) {
            stored.ifPresent(em::remove);
            return;
        }
        PluginConfiguration conf = stored.orElseGet(() -> new PluginConfiguration(projectId, workspace, pluginId));
        conf.getEntries().clear();
        conf.getEntries().putAll(configuration);
        em.persist(conf);
    }

    private Optional<PluginConfiguration> find(Long projectId, WorkspaceType workspace, String pluginId) {
        return em.createQuery("select c from PluginConfiguration c where c.projectId = :projectId"
                        + " and c.workspace = :workspace and c.pluginId = :pluginId", PluginConfiguration.class)
                .setParameter("projectId", projectId).setParameter("workspace", workspace).setParameter("pluginId", pluginId)
                .getResultStream().findFirst();
    }
}
