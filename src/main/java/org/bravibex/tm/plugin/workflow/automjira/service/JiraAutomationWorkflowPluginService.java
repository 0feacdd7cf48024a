package org.bravibex.tm.plugin.workflow.automjira.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

/**
 * Creates the Jira ticket of a test case's automation request and links it back to the request.
 */
public interface JiraAutomationWorkflowPluginService {

	String createNewTicketRemoteServer(Long testCaseId) throws IOException;

	void createRemoteAutomationRequestExtenderForTestCaseIfNotExist(String remoteIssueKey, Long testCaseId)
			throws JsonProcessingException;
}
