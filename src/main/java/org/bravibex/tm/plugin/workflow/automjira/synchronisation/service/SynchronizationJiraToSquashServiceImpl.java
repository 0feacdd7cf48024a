/*
 * Runs one synchronisation from Jira toward the test cases, then hands over to the reverse step.
 * doSynchronisation fetches the tickets by key. Inside one programmatic transaction it updates
 * each matching link's status, assignee, URL and date, builds the test cases to synchronise, and
 * marks as AUTOMATED the requests whose ticket reached the configured final state. Only after the
 * commit does it call SynchronizationSquashToJiraService with the same list.
 */
package org.bravibex.tm.plugin.workflow.automjira.synchronisation.service;

import privatra.com.atlassian.jira.rest.client.api.domain.Issue;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.domain.tf.automationrequest.AutomationRequestStatus;
import org.bravibex.tm.domain.tf.automationrequest.RemoteAutomationRequestExtender;
import org.bravibex.tm.plugin.workflow.automjira.client.JiraClient;
import org.bravibex.tm.plugin.workflow.automjira.configuration.JiraAutomationWorkflowPlugin;
import org.bravibex.tm.plugin.workflow.automjira.domain.TestCaseToSynchronize;
import org.bravibex.tm.plugin.workflow.automjira.repository.SynchronisationDao;
import org.bravibex.tm.service.project.GenericProjectManagerService;

@Service
public class SynchronizationJiraToSquashServiceImpl implements SynchronizationJiraToSquashService {

	private static final String ISSUE_URL_SUFFIX = "/browse/";

	@Inject
	private SynchronizationService synchronizationService;

	@Inject
	private SynchronizationHelperService synchronizationHelperService;

	@Inject
	private SynchronizationSquashToJiraService synchronizationSquashToJiraService;

	@Inject
	private PlatformTransactionManager transactionManager;

	@Inject
	private SynchronisationDao syncDao;

	@Inject
	private GenericProjectManagerService projectManager;

	@Override
	public void synchronizationJiraToSquash(List<TestCaseToSynchronize> testCasesToSynchronize,
		RemoteSynchronisation remoteSynchronisation) {
		// Read once per call. When no final state is configured the value is null and no request
		// changes.
		String finalState = projectManager.getPluginConfigurationWithoutCheck(remoteSynchronisation.getProject().getId(),
			WorkspaceType.TEST_CASE_WORKSPACE, JiraAutomationWorkflowPlugin.PLUGIN_ID).get(JiraAutomationWorkflowPlugin.FINAL_STATE);
		for (TestCaseToSynchronize tcToSync : testCasesToSynchronize) {
			// The comparison ignores case, so final state Done matches a ticket status DONE. Only
			// AUTOMATED is ever set, and nothing is saved here, so the change relies on the
			// enclosing transaction.
			if (finalState != null && finalState.equalsIgnoreCase(tcToSync.getNewRemoteStatusIssue())) {
				tcToSync.getTestCase().getAutomationRequest().setRequestStatus(AutomationRequestStatus.AUTOMATED);
			}
		}
	}

	/**
	 * The Jira to Squash step is committed on its own, before the Squash to Jira step runs in its
	 * transaction.
	 */
	@Override
	public void doSynchronisation(RemoteSynchronisation remoteSynchro, List<String> issueKeys, String synchroPluginUrl, JiraClient jiraClient) {
		// The Jira call runs before the transaction opens, so no database transaction stays open
		// during the network request.
		List<Issue> issues = jiraClient.getListIssueByKey(issueKeys);
		List<TestCaseToSynchronize> testCasesToSynchronize;
		TransactionStatus transaction = synchronizationService.createTransaction();
		try {
			List<RemoteAutomationRequestExtender> rares = syncDao.findRaresByProjectIdAndServerId(
				remoteSynchro.getProject().getId(), remoteSynchro.getServer().getId());
			updateRemoteAutomationRequestExtenderAndStatus(issues, rares, synchroPluginUrl);
			testCasesToSynchronize = synchronizationHelperService.getListTestCaseCanBeSynchronized(issues, rares);
			synchronizationJiraToSquash(testCasesToSynchronize, remoteSynchro);
			transactionManager.commit(transaction);
		} catch (RuntimeException ex) {
			// Any RuntimeException undoes all link and status updates and is rethrown, which also
			// skips the reverse step.
			transactionManager.rollback(transaction);
			throw ex;
		}
		// Runs after the commit, so a failure here leaves the committed link and status updates in
		// place.
		synchronizationSquashToJiraService.synchronizationSquashToJira(testCasesToSynchronize, remoteSynchro);
	}

	@Override
	public void updateRemoteAutomationRequestExtenderAndStatus(List<Issue> listIssueOfRemoteProjectBySynchro,
		List<RemoteAutomationRequestExtender> listRareByRemoteProjectId, String synchroUrl) {
		// One timestamp is shared by every link updated in this run.
		Date syncDate = new Date();
		for (RemoteAutomationRequestExtender rare : listRareByRemoteProjectId) {
			for (Issue issue : listIssueOfRemoteProjectBySynchro) {
				// Compares every link with every ticket. A link whose key matches no ticket keeps
				// its old values.
				if (issue.getKey().equals(rare.getRemoteIssueKey())) {
					// A missing status or assignee is written as N/A.
					rare.setRemoteRequestStatus(issue.getStatus() != null ? issue.getStatus().getName() : "N/A");
					rare.setRemoteAssignedTo(issue.getAssignee() != null ? issue.getAssignee().getDisplayName() : "N/A");
					// Only one trailing slash is removed: base jira/ with key AUT-12 gives
					// jira/browse/AUT-12. A null synchroUrl throws NullPointerException.
					rare.setRemoteRequestUrl(synchroUrl.replaceAll("/$", "") + ISSUE_URL_SUFFIX + issue.getKey());
					rare.setLastSyncDate(syncDate);
				}
			}
		}
	}
}
