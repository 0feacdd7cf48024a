// Stand-in for the host application: the contract of an automation workflow plug-in.
package org.bravibex.tm.api.automation.workflow;

import java.util.Map;

import org.bravibex.tm.api.plugin.EntityReference;
import org.bravibex.tm.api.plugin.PluginType;
import org.bravibex.tm.api.plugin.PluginValidationException;

public interface AutomationWorkflow {
    String getId();
    String getConfigurationPath(EntityReference context);
    String getWorkflowName();
    String createNewTicketRemoteServer(Long testCaseId);
    String getVersion();
    String getFilename();
    PluginType getPluginType();
    Map<String, String> getProperties();
    void createRemoteAutomationRequestExtenderForTestCaseIfNotExist(String remoteIssueKey, Long testCaseId);
    void validate(EntityReference reference) throws PluginValidationException;
    Runnable performSynchronisation();
}
