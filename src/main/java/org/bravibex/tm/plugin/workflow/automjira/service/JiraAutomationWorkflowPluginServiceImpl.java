/*
 * Creates Jira tickets for the automation requests of test cases, and links an existing Jira issue
 * to a test case's automation request. Ticket creation reads the project's plugin settings: server
 * id, Jira project key, request type, final state and an optional JSON list of custom fields. It
 * refuses to run when no settings are stored. A request that already has a linked issue gets a new
 * ticket only when that issue is gone, or has reached the configured final state while marked
 * TO_SYNCHRONIZE; in that case the stale extender is deleted first. Linking fetches the issue by
 * key and saves a RemoteAutomationRequestExtender holding the issue's key, status, URL, assignee,
 * server and the value sent for sync. Each Jira call uses a JiraClient authenticated against the
 * configured BugTracker and closed afterward.
 */
package org.bravibex.tm.plugin.workflow.automjira.service;

import privatra.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import privatra.com.atlassian.jira.rest.client.api.domain.Issue;
import privatra.com.atlassian.jira.rest.client.api.domain.Status;
import privatra.com.atlassian.jira.rest.client.api.domain.input.IssueInput;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.api.plugin.PluginValidationException;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.testcase.TestCase;
import org.bravibex.tm.domain.tf.automationrequest.AutomationRequest;
import org.bravibex.tm.domain.tf.automationrequest.RemoteAutomationRequestExtender;
import org.bravibex.tm.domain.tf.automationrequest.SynchronizableIssueStatus;
import org.bravibex.tm.plugin.workflow.automjira.client.JiraClient;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;
import org.bravibex.tm.plugin.workflow.automjira.helpers.Util;
import org.bravibex.tm.plugin.workflow.automjira.repository.SynchronisationDao;
import org.bravibex.tm.plugin.workflow.automjira.synchronisation.service.SynchronizationService;
import org.bravibex.tm.service.bugtracker.BugTrackerFinderService;
import org.bravibex.tm.service.internal.repository.CustomTestCaseDao;
import org.bravibex.tm.service.internal.repository.RemoteAutomationRequestExtenderDao;
import org.bravibex.tm.service.project.GenericProjectManagerService;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

@Service
public class JiraAutomationWorkflowPluginServiceImpl implements JiraAutomationWorkflowPluginService {

    /**
     * Keys of the plugin configuration map, matching those written by the configuration service.
     */
    private static final String SERVER_FOR_PROJECT = "serverForProject";
    private static final String FINAL_STATE = "finalState";
    private static final String PROJECT_JIRA = "projectKey";
    private static final String REQUEST_TYPE = "requestType";
    private static final String LIST_CUFS = "listCufs";
    /**
     * Serves both as the key for looking up the settings and as the i18n key for the plugin's
     * display name in error messages.
     */
    private static final String PLUGIN_ID = "henix.plugin.automation.workflow.automjira";
	private static final Logger LOGGER = LoggerFactory.getLogger(JiraAutomationWorkflowPluginServiceImpl.class);


    @Inject
    private Provider<JiraClient> provider;
    @Inject
    private InternationalizationHelper i18nHelper;
    @Inject
   private CustomTestCaseDao testCaseDao;
    @Inject
    private BugTrackerFinderService serverFinder;
    @Inject
    private RemoteAutomationRequestExtenderDao remoteRequestAutomationExtenderDao;
    @Inject
    private GenericProjectManagerService projectManager;
    @Inject
    private SynchronizationService synchronizationService;
    @Inject
    private SynchronisationDao syncDao;
    @Override
    public String createNewTicketRemoteServer(Long testCaseId) throws IOException {
    	TestCase testCase = testCaseDao.findById(testCaseId);
        Map<String,String> pluginConfiguration = projectManager.getPluginConfigurationWithoutCheck(testCase.getProject().getId(), WorkspaceType.TEST_CASE_WORKSPACE, PLUGIN_ID);
        // An empty map means the project has no settings. The error message joins the localized
        // configuration error and the plugin's localized name.
        if(pluginConfiguration.size() == 0) {
        	String msg = i18nHelper.internationalize("automation.workflow.jira.message.erreur.configuration", Util.getLocale()) + ": " + i18nHelper.internationalize(PLUGIN_ID, Util.getLocale());
    		throw new PluginValidationException(msg);
        }
        // The server is resolved before the automation request is checked, so a missing or
        // non-numeric server id fails even for a test case without a request.
        long serverId = Long.parseLong(pluginConfiguration.get(SERVER_FOR_PROJECT));
        BugTracker bugtracker = serverFinder.findById(serverId);
        AutomationRequest automationRequest = testCase.getAutomationRequest();
        // No automation request means there is nothing to ticket, and null is returned.
        if (null == automationRequest) {
            return null;
        }
        if(automationRequest.getRemoteAutomationRequestExtender() !=null ) {
        	RemoteAutomationRequestExtender rare = automationRequest.getRemoteAutomationRequestExtender();
        	Issue issue = synchronizationService.findRemoteIssueByKey(rare.getRemoteIssueKey(), bugtracker);
        	// With final state "Done", issue status "done" and the extender marked TO_SYNCHRONIZE,
        	// the extender is deleted and a new ticket is created. With status "In Progress" the
        	// existing ticket is kept and null is returned.
        	if( (null == issue) || isIssueAutomated(issue.getStatus(), rare.getSynchronizableIssueStatus(), pluginConfiguration.get(FINAL_STATE))) {
        		syncDao.removeRemoteAutomationRequestExtender(rare);
        	}else {
        		LOGGER.debug("[AUTOM-JIRA-TICKET-CREATION] - The ticket already exists;");
        		return null;
        	}
        }
        // Returns the key of the newly created Jira issue.
        return createNewTicketJira(bugtracker, pluginConfiguration, testCase);
    }

	@Override
	public void createRemoteAutomationRequestExtenderForTestCaseIfNotExist(String remoteIssueKey, Long testCaseId) throws JsonProcessingException{
		TestCase testCase = testCaseDao.findById(testCaseId);
		// This client is not opened in a try-with-resources block; the finally block below closes
		// it once the try block is entered.
		JiraClient jiraClient = provider.get();

		AutomationRequest automationRequest = testCase.getAutomationRequest();
        if (automationRequest == null) {
        	String msgError = i18nHelper.internationalize("workflow.automation.jira.error.automation.request.null", Util.getLocale());
        	throw new Error(msgError);
        }
        // An existing extender is left unchanged, so repeated calls do not create duplicate links.
        if (automationRequest.getRemoteAutomationRequestExtender() != null) {
        	LOGGER.debug("[AUTOM-JIRA-TICKET-CREATION] - Extender already exists");
        	return;
        }
		 try {
			Map<String,String> conf = projectManager.getPluginConfigurationWithoutCheck(testCase.getProject().getId(), WorkspaceType.TEST_CASE_WORKSPACE, PLUGIN_ID);
		    BugTracker bugtracker = serverFinder.findById(Long.parseLong(conf.get(SERVER_FOR_PROJECT)));
		    RemoteAutomationRequestExtender remoteRequestExtender = new RemoteAutomationRequestExtender();
            jiraClient.jiraClientAuthentication(bugtracker);
            Issue issueJira = jiraClient.getIssueJira(remoteIssueKey);
			// The extender is saved first and then attached to the test case's automation request.
			saveRemoteAutomRequestExtender(remoteRequestExtender, testCase, issueJira, bugtracker, jiraClient);
		     testCase.getAutomationRequest().setRemoteAutomationRequestExtender(remoteRequestExtender);
		}catch(BugTrackerNoCredentialsException ex) {
			String message = i18nHelper.internationalize("thirdpartyserver.admin.messages.testcreds.fail", Util.getLocale());
			throw new BugTrackerNoCredentialsException(message, ex);
		}finally {
			if(jiraClient !=null) {
			jiraClient.close();
			}
		}
	}

	private String createNewTicketJira(BugTracker bugtracker, Map<String, String> pluginConfiguration, TestCase testCase) throws IOException {
		 List<CustomFieldInfo> listCufInfo = null;
	     // Long.valueOf throws NumberFormatException when the request type is missing or not
	     // numeric.
	     Long issueTypeId =  Long.valueOf(pluginConfiguration.get(REQUEST_TYPE));
	     String projectKey = pluginConfiguration.get(PROJECT_JIRA);
	    try(JiraClient jiraClient = provider.get()) {
	    	if (pluginConfiguration.get(LIST_CUFS) != null) {
	    		// The custom-field list is stored as JSON text. When it is absent, null is passed
	    		// on to getIssueInput.
	    		listCufInfo = new ObjectMapper().readValue(pluginConfiguration.get(LIST_CUFS), new TypeReference<List<CustomFieldInfo>>(){});
	    	}
	    	jiraClient.jiraClientAuthentication(bugtracker);
	    	IssueInput issueInput = jiraClient.getIssueInput(projectKey, issueTypeId, testCase, listCufInfo);
	        BasicIssue remoteIssue = jiraClient.createIssue(issueInput);
	        return remoteIssue.getKey();
	    }
	    catch(BugTrackerNoCredentialsException ex) {
	    	String message = i18nHelper.internationalize("thirdpartyserver.admin.messages.testcreds.fail", Util.getLocale());
			throw new BugTrackerNoCredentialsException(message, ex);
	    }
	}

	private void saveRemoteAutomRequestExtender(RemoteAutomationRequestExtender remoteRequestExtender, TestCase testCase, Issue issueJira,
		BugTracker bugtracker, JiraClient jiraClient) throws JsonProcessingException{
		// The sync value is computed from the test case before any field of the extender is set.
		String valueSentForSync = synchronizationService.getValueSentForSync(testCase);
		remoteRequestExtender.setAutomationRequest(testCase.getAutomationRequest());
		remoteRequestExtender.setRemoteIssueKey(issueJira.getKey());
	    // "N/A" stands in when the issue carries no status.
	    remoteRequestExtender.setRemoteRequestStatus(issueJira.getStatus() !=null ? issueJira.getStatus().getName() : "N/A");
	    try {
		remoteRequestExtender.setRemoteRequestUrl(jiraClient.makeViewIssueUrl(bugtracker, issueJira).toString());
	    }catch(MalformedURLException e) {
	    	// When the browse URL cannot be formed, the issue's REST self URI is stored instead.
	    	remoteRequestExtender.setRemoteRequestUrl(issueJira.getSelf().toString());
	    }
	    // The assignee's display name is stored, or "N/A" when the issue is unassigned.
	    remoteRequestExtender.setRemoteAssignedTo(issueJira.getAssignee()!= null ? issueJira.getAssignee().getDisplayName() : "N/A");
	    remoteRequestExtender.setServer(bugtracker);
	    remoteRequestExtender.setAutomationRequest(testCase.getAutomationRequest());
	    remoteRequestExtender.setSentValueForSync(valueSentForSync);
	    remoteRequestAutomationExtenderDao.save(remoteRequestExtender);
	}

	private boolean isIssueAutomated(Status issueStatus, SynchronizableIssueStatus rareSynchronizableIssueStatus, String pluginConfigurationStatus) {
		// True only when all three values are present, the extender is marked TO_SYNCHRONIZE, and
		// the issue's status name equals the configured final state ignoring case.
		return issueStatus != null && rareSynchronizableIssueStatus != null && pluginConfigurationStatus != null &&
			SynchronizableIssueStatus.TO_SYNCHRONIZE.equals(rareSynchronizableIssueStatus) && pluginConfigurationStatus.equalsIgnoreCase(issueStatus.getName());
	}

}
