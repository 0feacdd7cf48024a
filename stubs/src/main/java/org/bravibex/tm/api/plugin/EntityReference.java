// Stand-in for the host application: a reference to an entity (a project here) given to plug-ins.
package org.bravibex.tm.api.plugin;

public class EntityReference {
    private final Long id;

    public EntityReference(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
