/*
 * Declares three synchronisation operations. One applies a list of TestCaseToSynchronize for a
 * RemoteSynchronisation. One runs a synchronisation for issue keys using a plugin URL and a
 * JiraClient. One updates RemoteAutomationRequestExtender entries and their status from a
 * project's remote issues and a synchronisation URL.
 */
package org.bravibex.tm.plugin.workflow.automjira.synchronisation.service;

import privatra.com.atlassian.jira.rest.client.api.domain.Issue;

import java.util.List;

import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.domain.tf.automationrequest.RemoteAutomationRequestExtender;
import org.bravibex.tm.plugin.workflow.automjira.client.JiraClient;
import org.bravibex.tm.plugin.workflow.automjira.domain.TestCaseToSynchronize;

public interface SynchronizationJiraToSquashService {

	void synchronizationJiraToSquash(List<TestCaseToSynchronize> testCasesToSynchronize,
		RemoteSynchronisation remoteSynchronisation);

	void doSynchronisation(RemoteSynchronisation remoteSynchro, List<String> issueKeys, String synchroPluginUrl, JiraClient jiraClient);


	void updateRemoteAutomationRequestExtenderAndStatus(List<Issue> listIssueOfRemoteProjectBySynchro, List<RemoteAutomationRequestExtender> listRareByRemoteProjectId, String synchroUrl);
}
