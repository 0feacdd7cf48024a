/*
 * Connects the plugin framework's automation workflow callbacks to the Jira services. Identity,
 * version, type and path queries return constants or strings derived from them. Ticket creation
 * and ticket linking delegate to JiraAutomationWorkflowPluginService and turn its checked JSON or
 * IO errors into AutomJiraException. Validation checks the project's stored plugin configuration.
 * Synchronisation is returned as a Runnable that calls SynchronizationService only when it is run.
 * SpringConfiguration builds the instance, and the container fills in the @Inject fields.
 */
package org.bravibex.tm.plugin.workflow.automjira.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.api.automation.workflow.AutomationWorkflow;
import org.bravibex.tm.api.plugin.EntityReference;
import org.bravibex.tm.api.plugin.PluginType;
import org.bravibex.tm.api.plugin.PluginValidationException;
import org.bravibex.tm.api.wizard.InternationalizedWorkspaceWizard;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.plugin.workflow.automjira.exception.AutomJiraException;
import org.bravibex.tm.plugin.workflow.automjira.helpers.Util;
import org.bravibex.tm.plugin.workflow.automjira.service.JiraAutomationWorkflowPluginService;
import org.bravibex.tm.plugin.workflow.automjira.synchronisation.service.SynchronizationService;
import org.bravibex.tm.service.project.GenericProjectManagerService;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

/**
 * An automation workflow plugin that sends automation requests to Jira.
 */
public class JiraAutomationWorkflowPlugin extends InternationalizedWorkspaceWizard
    implements AutomationWorkflow {

  /**
   * URL template to configure the plugin. The {projectId} part is substituted by the id of the
   * project under consideration.
   */
  public static final String URL_TEMPLATE = "plugin/waj/configuration/project/{projectId}";

  /**
   * URL template to access a test case page into squash.
   */
  public static final String URL_TEST_CASE = "/test-case-workspace/test-case/{tcId}";
  /**
   * Plugin id, internal use.
   */
  public static final String PLUGIN_ID = "henix.plugin.automation.workflow.automjira";

  /**
   * I18n key for the workflow name
   */
  public static final String NAME_KEY = "henix.plugin.automation.workflow.automjira";

  /**
   * I18n key for the plugin type
   */
  public static final String TYPE_KEY = "henix.automjira.plugin.type";

  /**
   * Plugin version
   */
  public static final String VERSION = "";

  public static final String SERVER_FOR_PROJECT = "serverForProject";
  public static final String PROJECT_JIRA = "projectKey";
  public static final String REQUEST_TYPE = "requestType";
  public static final String FINAL_STATE = "finalState";
  public static final String LIST_CUFS = "listCufs";

  private static final Logger LOGGER = LoggerFactory.getLogger(JiraAutomationWorkflowPlugin.class);

  /**
   * Does the Jira work for ticket creation and for linking issues to test cases; both callbacks
   * below depend on it.
   */
  @Inject
  private JiraAutomationWorkflowPluginService jiraAutomationWorkflowPluginService;

  @Inject
  private SynchronizationService synchronizationService;
  @Inject
  private GenericProjectManagerService projectManager;

  /**
   * Injected helper that validate uses to resolve its error message; it is separate from
   * langHelper, which is only set through its setter.
   */
  @Inject
  private InternationalizationHelper i18nhelper;

  private InternationalizationHelper langHelper;

  public InternationalizationHelper getLangHelper() {
    return langHelper;
  }

  public void setLangHelper(InternationalizationHelper langHelper) {
    this.langHelper = langHelper;
  }

  //----------- beginning of the plugin framework related callback -----------
  @Override
  public String getId() {
    // The same constant also serves as the file name and as the key under which the project
    // configuration is stored and looked up in validate.
    return PLUGIN_ID;
  }

  @Override
  public String getConfigurationPath(EntityReference context) {
    // The context must carry an id, because a null id fails in toString.
    Long id = context.getId();
    // For a project with id 42 this gives "plugin/waj/configuration/project/42", and
    // ConfigurationController serves that path under the "backend/" prefix.
    return URL_TEMPLATE.replace("{projectId}", id.toString());
  }

  @Override
  public String getWorkflowName() {
    return "Jira";
  }

  @Override
  public String createNewTicketRemoteServer(Long testCaseId) {
    try {
      return jiraAutomationWorkflowPluginService.createNewTicketRemoteServer(testCaseId);
    } catch (IOException io) {
      // The override declares no checked exceptions, so the IOException is rethrown as the
      // unchecked AutomJiraException.
      throw new AutomJiraException("[AUTOM-JIRA-TICKET-CREATION] - Error creating jira ticket. ");
    }
  }

  @Override
  public String getVersion() {
    return VERSION;
  }

  @Override
  public String getFilename() {
    return PLUGIN_ID;
  }

  @Override
  public PluginType getPluginType() {
    return PluginType.AUTOMATION;
  }

  @Override
  public Map<String, String> getProperties() {
    return null;
  }

  @Override
  public void createRemoteAutomationRequestExtenderForTestCaseIfNotExist(String remoteIssueKey, Long testCaseId) {

    try {
      // Links the remote issue key to the test case unless that link already exists.
      this.jiraAutomationWorkflowPluginService.createRemoteAutomationRequestExtenderForTestCaseIfNotExist(remoteIssueKey, testCaseId);
    } catch (JsonProcessingException e) {
      // The cause and the issue key are kept in the rethrown exception, which helps trace which
      // link failed.
      throw new AutomJiraException("[AUTOM-JIRA-TICKET-CREATION] - Error linking jira ticket " + remoteIssueKey + ". ", e);
    }
  }

  @Override
  public void validate(EntityReference reference) throws PluginValidationException {
    // The message is resolved for the current locale before the lookup, so it is ready if
    // validation fails.
    String msg = i18nhelper.internationalize("workflow.automation.jira.conf.not.exist", Util.getLocale());
    // Reads the map stored for this project in the test case workspace under PLUGIN_ID.
    Map<String, String> conf = projectManager.getPluginConfiguration(reference.getId(), WorkspaceType.TEST_CASE_WORKSPACE, PLUGIN_ID);
    // An empty map means no Jira settings were saved for the project, so the workflow is refused.
    if (conf.size() == 0) {
      throw new PluginValidationException(msg);
    }
  }

  @Override
  public Runnable performSynchronisation () {
    // Nothing is synchronised here: the caller decides when to run the task, and each run logs and
    // then does a full synchronisation.
    return () -> {
      LOGGER.info("[AUTOM-JIRA-SYNC] - start of synchronization");
      synchronizationService.performFullSynchronization();
    };
  }
}
