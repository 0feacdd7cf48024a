package org.bravibex.tm.plugin.workflow.automjira.synchronisation.service;

import privatra.com.atlassian.jira.rest.client.api.domain.Issue;

import com.fasterxml.jackson.core.JsonProcessingException;

import org.springframework.transaction.TransactionStatus;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.testautomation.AutomatedTest;
import org.bravibex.tm.domain.testcase.TestCase;

/**
 * Builds what a test case sends to Jira and runs the synchronisations of this plugin.
 */
public interface SynchronizationService {

	/**
	 * Null when Jira answers that the issue does not exist. Other errors propagate.
	 */
	Issue findRemoteIssueByKey(String remoteIssueKey, BugTracker bugTracker);

	/**
	 * JSON of the SynchronizedField values the test case sends.
	 */
	String getValueSentForSync(TestCase testCase) throws JsonProcessingException;

	String buildIssueSummary(TestCase testCase);

	String buildIssueDescription(TestCase testCase);

	String getUrlToTestCase(TestCase testCase);

	/**
	 * The script location on the source code server, "" when there is none.
	 */
	String getFullPathSharingServer(TestCase testCase);

	/**
	 * The path of the automated test, "" when there is none.
	 */
	String getPathScriptTA(AutomatedTest automatedTest);

	/**
	 * The automation priority, "" when there is none.
	 */
	String getTestCasePriority(TestCase testCase);

	TransactionStatus createTransaction();

	void performFullSynchronization();
}
