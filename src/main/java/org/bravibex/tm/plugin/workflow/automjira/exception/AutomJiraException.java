package org.bravibex.tm.plugin.workflow.automjira.exception;

/**
 * Unchecked error of the Jira automation workflow plugin.
 */
public class AutomJiraException extends RuntimeException {

	public AutomJiraException(String message) {
		super(message);
	}

	public AutomJiraException(String message, Throwable cause) {
		super(message, cause);
	}
}
