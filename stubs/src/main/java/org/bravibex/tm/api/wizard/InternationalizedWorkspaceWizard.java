// Stand-in for the host application: the base class of plug-ins shown in a workspace.
package org.bravibex.tm.api.wizard;

import org.springframework.context.MessageSource;
import org.bravibex.tm.api.plugin.PluginType;
import org.bravibex.tm.api.workspace.WorkspaceType;

public abstract class InternationalizedWorkspaceWizard {
    private MessageSource messageSource;
    private String nameKey;
    private String typeKey;
    private PluginType pluginType;
    private WorkspaceType displayWorkspace;

    public void setMessageSource(MessageSource messageSource) { this.messageSource = messageSource; }
    public void setNameKey(String nameKey) { this.nameKey = nameKey; }
    public void setTypeKey(String typeKey) { this.typeKey = typeKey; }
    public void setPluginType(PluginType pluginType) { this.pluginType = pluginType; }
    public void setDisplayWorkspace(WorkspaceType displayWorkspace) { this.displayWorkspace = displayWorkspace; }
}
