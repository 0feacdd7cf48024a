package org.bravibex.tm.plugin.workflow.automjira.domain;

import java.util.List;

/**
 * The plugin configuration of one project: the Jira server, project and request type where tickets
 * go, the final state that marks a request automated, and the custom fields to fill.
 */
public class ConfigurationForProject {

	private Long projectId;
	private Long serverForProject;
	private String projectKey;
	private String requestType;
	private String finalState;
	private List<CustomFieldInfo> listCufs;

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public Long getServerForProject() {
		return serverForProject;
	}

	public void setServerForProject(Long serverForProject) {
		this.serverForProject = serverForProject;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getFinalState() {
		return finalState;
	}

	public void setFinalState(String finalState) {
		this.finalState = finalState;
	}

	public List<CustomFieldInfo> getListCufs() {
		return listCufs;
	}

	public void setListCufs(List<CustomFieldInfo> listCufs) {
		this.listCufs = listCufs;
	}
}
