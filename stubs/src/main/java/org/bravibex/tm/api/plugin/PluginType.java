// Stand-in for the host application: the kinds of plug-ins.
package org.bravibex.tm.api.plugin;

public enum PluginType {
    AUTOMATION
}
