package org.bravibex.tm.plugin.workflow.automjira.domain;

import privatra.com.atlassian.jira.rest.client.api.domain.BasicProject;
import privatra.com.atlassian.jira.rest.client.api.domain.IssueType;

import java.util.Collection;
import java.util.List;

/**
 * What the configuration page offers: the servers, the projects of the configured server and the
 * request types of the configured project.
 */
public class Configuration {

	private Collection<RestThirdPartyServer> servers;
	private List<BasicProject> projects;
	private List<IssueType> requestTypes;

	public Collection<RestThirdPartyServer> getServers() {
		return servers;
	}

	public void setServers(Collection<RestThirdPartyServer> servers) {
		this.servers = servers;
	}

	public List<BasicProject> getProjects() {
		return projects;
	}

	public void setProjects(List<BasicProject> projects) {
		this.projects = projects;
	}

	public List<IssueType> getRequestTypes() {
		return requestTypes;
	}

	public void setRequestTypes(List<IssueType> requestTypes) {
		this.requestTypes = requestTypes;
	}
}
