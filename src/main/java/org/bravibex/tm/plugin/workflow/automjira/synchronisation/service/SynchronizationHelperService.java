/*
 * Declares the steps a synchronisation run uses around the remote tracker: recording the start and
 * final status of a RemoteSynchronisation by id, and matching remote issues to
 * RemoteAutomationRequestExtender entries to get the test cases that can be synchronized.
 */
package org.bravibex.tm.plugin.workflow.automjira.synchronisation.service;

import privatra.com.atlassian.jira.rest.client.api.domain.Issue;

import java.util.Date;
import java.util.List;

import org.bravibex.tm.domain.synchronisation.SynchronisationStatus;
import org.bravibex.tm.domain.tf.automationrequest.RemoteAutomationRequestExtender;
import org.bravibex.tm.plugin.workflow.automjira.domain.TestCaseToSynchronize;

public interface SynchronizationHelperService {

	void logSyncStarted(Long remoteSynchronisationId, Date lastSyncDate);

	void logFinalStatus(Long remoteSynchronisationId, SynchronisationStatus finalStatus, Date lastSuccessfulSyncDate);

	List<TestCaseToSynchronize> getListTestCaseCanBeSynchronized(List<Issue> remoteIssues, List<RemoteAutomationRequestExtender> rares);
}
