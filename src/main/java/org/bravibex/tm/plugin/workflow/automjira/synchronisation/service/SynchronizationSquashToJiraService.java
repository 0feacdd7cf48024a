/*
 * Declares the single operation that takes the test cases selected for synchronisation, together
 * with the remote synchronisation they belong to, and pushes their changes to Jira, signalling
 * failure with AutomJiraException.
 */
package org.bravibex.tm.plugin.workflow.automjira.synchronisation.service;

import java.util.List;

import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.workflow.automjira.domain.TestCaseToSynchronize;
import org.bravibex.tm.plugin.workflow.automjira.exception.AutomJiraException;

/**
 * Pushes test case changes to their Jira tickets.
 */
public interface SynchronizationSquashToJiraService {

	void synchronizationSquashToJira(List<TestCaseToSynchronize> listTcToCanBeSynchronized,
		RemoteSynchronisation remoteSynchronisation) throws AutomJiraException;
}
