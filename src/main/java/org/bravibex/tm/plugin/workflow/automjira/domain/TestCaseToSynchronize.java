/*
 * Immutable holder, returned in a list by the helper's getListTestCaseCanBeSynchronized and passed
 * to both synchronisation steps. One instance carries a ticket's status, summary and description
 * together with the test case and its link, while the link supplies the issue key and server.
 */
package org.bravibex.tm.plugin.workflow.automjira.domain;

import org.bravibex.tm.domain.testcase.TestCase;
import org.bravibex.tm.domain.tf.automationrequest.RemoteAutomationRequestExtender;

/**
 * A test case whose Jira ticket was found by a synchronisation, with the ticket's current values.
 */
public class TestCaseToSynchronize {

	private final TestCase testCase;
	private final RemoteAutomationRequestExtender remoteAutomationRequestExtender;
	private final String newRemoteAssignee;
	private final String newRemoteStatusIssue;
	private final String newRemoteSummaryIssue;
	private final String newRemoteDescriptionIssue;

	public TestCaseToSynchronize(TestCase testCase, RemoteAutomationRequestExtender remoteAutomationRequestExtender,
			String newRemoteAssignee, String newRemoteStatusIssue, String newRemoteSummaryIssue,
			String newRemoteDescriptionIssue) {
		this.testCase = testCase;
		this.remoteAutomationRequestExtender = remoteAutomationRequestExtender;
		this.newRemoteAssignee = newRemoteAssignee;
		this.newRemoteStatusIssue = newRemoteStatusIssue;
		this.newRemoteSummaryIssue = newRemoteSummaryIssue;
		this.newRemoteDescriptionIssue = newRemoteDescriptionIssue;
	}

	public TestCase getTestCase() {
		return testCase;
	}

	public RemoteAutomationRequestExtender getRemoteAutomationRequestExtender() {
		return remoteAutomationRequestExtender;
	}

	/**
	 * Read from the link on each call rather than copied at construction, so it follows any later
	 * change to the link.
	 */
	public String getRemoteIssueKey() {
		return remoteAutomationRequestExtender.getRemoteIssueKey();
	}

	/**
	 * Throws NullPointerException when the link has no server.
	 */
	public Long getServerId() {
		return remoteAutomationRequestExtender.getServer().getId();
	}

	/**
	 * The Jira to Squash step compares this with the project's final state, ignoring case.
	 */
	public String getNewRemoteStatusIssue() {
		return newRemoteStatusIssue;
	}

	public String getNewRemoteSummaryIssue() {
		return newRemoteSummaryIssue;
	}

	public String getNewRemoteDescriptionIssue() {
		return newRemoteDescriptionIssue;
	}
}
