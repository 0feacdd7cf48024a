// Stand-in for the host application: the key/value configuration of a plug-in for a project and workspace.
package org.bravibex.tm.domain.project;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

import org.bravibex.tm.api.workspace.WorkspaceType;

@Entity
public class PluginConfiguration {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long projectId;
    @Enumerated(EnumType.STRING)
    private WorkspaceType workspace;
    private String pluginId;
    @ElementCollection(fetch = FetchType.EAGER)
    @Lob
    private Map<String, String> entries = new HashMap<>();

    protected PluginConfiguration() {
    }

    public PluginConfiguration(Long projectId, WorkspaceType workspace, String pluginId) {
        this.projectId = projectId;
        this.workspace = workspace;
        this.pluginId = pluginId;
    }

    public Map<String, String> getEntries() { return entries; }
}
