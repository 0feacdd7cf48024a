/*
 * Builds what a test case sends to Jira (the summary, the description and the JSON snapshot) and
 * drives the synchronisations of this plugin. performFullSynchronization loops over the plugin's
 * remote synchronisations. For each one it takes a JiraClient from the provider, authenticates it
 * against the synchronisation's bug tracker, and lists the updated issue keys. It then hands them
 * to SynchronizationJiraToSquashService.doSynchronisation, logging a start and a final status
 * through the helper service. The description and the snapshot use the same helpers, so their
 * script, automated test and priority values agree.
 */
package org.bravibex.tm.plugin.workflow.automjira.synchronisation.service;

import privatra.com.atlassian.jira.rest.client.api.RestClientException;
import privatra.com.atlassian.jira.rest.client.api.domain.Issue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.domain.synchronisation.SynchronisationStatus;
import org.bravibex.tm.domain.testautomation.AutomatedTest;
import org.bravibex.tm.domain.testcase.GetKindTestCaseVisitor;
import org.bravibex.tm.domain.testcase.TestCase;
import org.bravibex.tm.domain.testcase.TestCaseKind;
import org.bravibex.tm.domain.tf.automationrequest.AutomationRequest;
import org.bravibex.tm.plugin.workflow.automjira.client.JiraClient;
import org.bravibex.tm.plugin.workflow.automjira.configuration.JiraAutomationWorkflowPlugin;
import org.bravibex.tm.plugin.workflow.automjira.domain.SynchronizedField;
import org.bravibex.tm.service.bugtracker.BugTrackerFinderService;
import org.bravibex.tm.service.internal.repository.RemoteSynchronisationDao;

@Service
public class SynchronizationServiceImpl implements SynchronizationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizationServiceImpl.class);
	private static final int NOT_FOUND = 404;

	@Value("${squash.public-url}")
	private String publicUrl;

	/**
	 * Each use takes a client from the provider and closes it with try-with-resources.
	 */
	@Inject
	private Provider<JiraClient> provider;

	@Inject
	private PlatformTransactionManager transactionManager;

	@Inject
	private BugTrackerFinderService serverFinder;

	@Inject
	private RemoteSynchronisationDao remoteSynchronisationDao;

	@Inject
	private SynchronizationHelperService synchronizationHelperService;

	@Inject
	private SynchronizationJiraToSquashService synchronizationJiraToSquashService;

	@Override
	public Issue findRemoteIssueByKey(String remoteIssueKey, BugTracker bugTracker) {
		try (JiraClient jiraClient = provider.get()) {
			// Authentication must run before the issue is read.
			jiraClient.jiraClientAuthentication(bugTracker);
			return jiraClient.getIssueJira(remoteIssueKey);
		} catch (RestClientException ex) {
			// getStatusCode returns an Optional. A missing code, or any code other than 404, is
			// rethrown.
			if (ex.getStatusCode().equals(Optional.of(NOT_FOUND))) {
				return null;
			}
			throw ex;
		}
	}

	@Override
	public String getValueSentForSync(TestCase testCase) throws JsonProcessingException {
		SynchronizedField syncField = new SynchronizedField();
		syncField.setReferenceTestCase(testCase.getReference());
		syncField.setNameTestCase(testCase.getName());
		syncField.setUrlTestCase(getUrlToTestCase(testCase));
		// Uses the kind-aware path rather than getFullPathSharingServer, so a standard test case
		// sends an empty path even when it has a repository URL.
		syncField.setPathSharingServerTestCase(sharingServerPathOfKind(testCase));
		syncField.setScriptTaTestCase(getPathScriptTA(testCase.getAutomatedTest()));
		syncField.setPrioriteTestCase(getTestCasePriority(testCase));
		return new ObjectMapper().writeValueAsString(syncField);
	}

	@Override
	public String buildIssueSummary(TestCase testCase) {
		String reference = testCase.getReference();
		// Reference TC-7 with name Login gives TC-7 - Login; a null or empty reference gives just
		// Login.
		return reference == null || reference.isEmpty() ? testCase.getName() : reference + " - " + testCase.getName();
	}

	@Override
	public String buildIssueDescription(TestCase testCase) {
		// The URL line is always present; the other lines appear only when non-empty. For example,
		// a standard test case with no automated test and priority 2 gets the URL line plus
		// Priority: 2.
		StringBuilder description = new StringBuilder("Test case: ").append(getUrlToTestCase(testCase));
		String sharingServer = sharingServerPathOfKind(testCase);
		if (!sharingServer.isEmpty()) {
			description.append("\nScript: ").append(sharingServer);
		}
		String scriptTA = getPathScriptTA(testCase.getAutomatedTest());
		if (!scriptTA.isEmpty()) {
			description.append("\nAutomated test: ").append(scriptTA);
		}
		String priority = getTestCasePriority(testCase);
		if (!priority.isEmpty()) {
			description.append("\nPriority: ").append(priority);
		}
		return description.toString();
	}

	@Override
	public String getUrlToTestCase(TestCase testCase) {
		// One trailing slash is cut from the public URL, and String.replace swaps every {tcId} for
		// the id, for example 42. A test case without an id throws NullPointerException.
		return publicUrl.replaceAll("/$", "")
			+ JiraAutomationWorkflowPlugin.URL_TEST_CASE.replace("{tcId}", testCase.getId().toString());
	}

	@Override
	public String getFullPathSharingServer(TestCase testCase) {
		String url = testCase.getSourceCodeRepositoryUrl();
		return url != null ? url : "";
	}

	@Override
	public String getPathScriptTA(AutomatedTest automatedTest) {
		return automatedTest != null ? automatedTest.getFullLabel() : "";
	}

	@Override
	public String getTestCasePriority(TestCase testCase) {
		AutomationRequest request = testCase.getAutomationRequest();
		// Empty when there is no automation request or the request has no priority; otherwise the
		// priority's toString.
		return request != null && request.getAutomationPriority() != null ? request.getAutomationPriority().toString() : "";
	}

	@Override
	public TransactionStatus createTransaction() {
		// The default definition uses REQUIRED propagation, so it joins a transaction already open
		// on the thread. The caller must commit or roll back the returned status.
		return transactionManager.getTransaction(new DefaultTransactionDefinition());
	}

	/**
	 * Runs each enabled synchronisation of this plugin. One failing synchronisation ends in FAILURE
	 * and does not stop the others.
	 */
	@Override
	public void performFullSynchronization() {
		List<RemoteSynchronisation> synchronisations = remoteSynchronisationDao.findByKind(JiraAutomationWorkflowPlugin.PLUGIN_ID);
		for (RemoteSynchronisation sync : synchronisations) {
			// Disabled synchronisations, such as those PluginDao turns off on removal, are skipped
			// without any log.
			if (!sync.isSynchronisationEnable()) {
				continue;
			}
			Date syncDate = new Date();
			synchronizationHelperService.logSyncStarted(sync.getId(), syncDate);
			try (JiraClient jiraClient = provider.get()) {
				BugTracker bugtracker = serverFinder.findById(sync.getServer().getId());
				jiraClient.jiraClientAuthentication(bugtracker);
				// Only the keys of the issues returned for the synchronisation's select value are
				// kept.
				List<String> issueKeys = jiraClient.listIssuesUpdateOnJira(sync.getSelectValue()).stream()
					.map(Issue::getKey).collect(Collectors.toList());
				synchronizationJiraToSquashService.doSynchronisation(sync, issueKeys, bugtracker.getUrl(), jiraClient);
				synchronizationHelperService.logFinalStatus(sync.getId(), SynchronisationStatus.SUCCESS, syncDate);
			} catch (RuntimeException ex) {
				// Only RuntimeException is caught, so one failed synchronisation is marked FAILURE
				// while the loop goes on; an Error still ends the loop. The client is already
				// closed when this block runs.
				LOGGER.error("[AUTOM-JIRA-SYNC] - Synchronisation {} failed", sync.getId(), ex);
				synchronizationHelperService.logFinalStatus(sync.getId(), SynchronisationStatus.FAILURE, syncDate);
			}
		}
	}

	/**
	 * The script location sent for a test case: "" for the standard kind, as the modification
	 * checks compare it.
	 */
	private String sharingServerPathOfKind(TestCase testCase) {
		GetKindTestCaseVisitor kindVisitor = new GetKindTestCaseVisitor();
		testCase.accept(kindVisitor);
		// Every non-standard kind sends the repository URL, or an empty string when it has none.
		return TestCaseKind.STANDARD.equals(kindVisitor.getKind()) ? "" : getFullPathSharingServer(testCase);
	}
}
