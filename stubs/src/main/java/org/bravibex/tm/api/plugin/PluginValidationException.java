// Stand-in for the host application: the refusal of a plug-in's validation.
package org.bravibex.tm.api.plugin;

public class PluginValidationException extends RuntimeException {
    public PluginValidationException(String message) {
        super(message);
    }
}
