/*
 * Declares the operations behind the configuration page: reading and storing a project's
 * ConfigurationForProject, listing a server's Jira projects, request types and mandatory fields,
 * reading one issue, and removing the configuration. Methods that declare IOException hand those
 * failures to callers as checked exceptions.
 */
package org.bravibex.tm.plugin.workflow.automjira.service;

import privatra.com.atlassian.jira.rest.client.api.RestClientException;
import privatra.com.atlassian.jira.rest.client.api.domain.BasicProject;
import privatra.com.atlassian.jira.rest.client.api.domain.Issue;
import privatra.com.atlassian.jira.rest.client.api.domain.IssueType;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.plugin.workflow.automjira.domain.Configuration;
import org.bravibex.tm.plugin.workflow.automjira.domain.ConfigurationForProject;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;
import org.bravibex.tm.plugin.workflow.automjira.domain.RestThirdPartyServer;

/**
 * The plugin configuration of a project and the Jira data the configuration page offers.
 */
public interface ConfigurationService {

	Configuration getConfigurationPage(Long idProject) throws IOException;

	ConfigurationForProject getConfigurationForProject(Long idProject) throws IOException;

	/**
	 * Turns bug trackers into the id, name and URL triples that RestThirdPartyServer holds.
	 */
	Collection<RestThirdPartyServer> toRestServers(List<BugTracker> btrackers);

	void addRemoteSynchronisation(Long projectId, Map<String, String> conf);

	List<CustomFieldInfo> getMandatoryCustomFieldsByIssueTypeId(String projectKey, Long issueTypeId, Long idServer);

	/**
	 * JsonProcessingException extends IOException, so callers that catch IOException cover it too.
	 */
	void configurePlugin(Long projectId, ConfigurationForProject configForProject) throws JsonProcessingException;

	List<BasicProject> initEmptyListProjectsJira();

	List<IssueType> initEmptyListRequestType();

	List<BasicProject> getProjectByIdServer(Long idServer);

	List<IssueType> getRequestTypesByProject(String projectKey, Long serverId) throws IOException;

	void removeConfigurationPlugin(Long projectId);

	/**
	 * RestClientException is unchecked, so callers are not forced to catch it.
	 */
	Issue getRemoteIssue(String remoteIssueKey, Long serverId) throws RestClientException;

	List<IssueType> initListRequestType(Map<String, String> conf) throws IOException;

	List<BasicProject> initListProjects(Map<String, String> conf) throws IOException;
}
