/*
 * Maps ConfigurationForProject to and from the string map that the project manager keeps per
 * project, test case workspace and plugin id. Scalar fields become strings under the plugin's
 * keys, the custom field list becomes one JSON string, and null fields are left out of the map.
 * Removing a configuration also disables every remote synchronisation of the project whose kind is
 * the plugin id, so performFullSynchronization skips them from then on.
 */
package org.bravibex.tm.plugin.workflow.automjira.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Repository;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.workflow.automjira.configuration.JiraAutomationWorkflowPlugin;
import org.bravibex.tm.plugin.workflow.automjira.domain.ConfigurationForProject;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;
import org.bravibex.tm.service.internal.repository.RemoteSynchronisationDao;
import org.bravibex.tm.service.project.GenericProjectManagerService;

/**
 * Keeps a project's ConfigurationForProject as the project's plugin configuration map.
 */
@Repository
public class PluginDao {

	private static final String PLUGIN_ID = JiraAutomationWorkflowPlugin.PLUGIN_ID;

	@Inject
	private GenericProjectManagerService projectManager;

	@Inject
	private RemoteSynchronisationDao remoteSynchronisationDao;

	public ConfigurationForProject loadConfigurationForProject(Long projectId) throws JsonProcessingException {
		// A key absent from the map leaves its field null. projectId is not set on the returned
		// object.
		Map<String, String> conf = projectManager.getPluginConfigurationWithoutCheck(projectId, WorkspaceType.TEST_CASE_WORKSPACE, PLUGIN_ID);
		ConfigurationForProject confForProject = new ConfigurationForProject();
		String serverId = conf.get(JiraAutomationWorkflowPlugin.SERVER_FOR_PROJECT);
		// Long.valueOf throws NumberFormatException when the stored id is not a whole number.
		confForProject.setServerForProject(serverId != null ? Long.valueOf(serverId) : null);
		confForProject.setProjectKey(conf.get(JiraAutomationWorkflowPlugin.PROJECT_JIRA));
		confForProject.setRequestType(conf.get(JiraAutomationWorkflowPlugin.REQUEST_TYPE));
		confForProject.setFinalState(conf.get(JiraAutomationWorkflowPlugin.FINAL_STATE));
		String cufs = conf.get(JiraAutomationWorkflowPlugin.LIST_CUFS);
		if (cufs != null) {
			// The anonymous TypeReference keeps the element type, so Jackson builds
			// CustomFieldInfo objects instead of maps. Malformed JSON throws
			// JsonProcessingException.
			confForProject.setListCufs(new ObjectMapper().readValue(cufs, new TypeReference<List<CustomFieldInfo>>() {}));
		}
		return confForProject;
	}

	/**
	 * Stores the configuration and returns the stored map, or null when no server is chosen (id 0).
	 */
	public Map<String, String> storeConfigurationForProject(Long projectId, ConfigurationForProject confForProject)
			throws JsonProcessingException {
		// A fresh map holds only the non-null fields, so a field set to null is not written at
		// all.
		Map<String, String> conf = new HashMap<>();
		putIfNotNull(conf, JiraAutomationWorkflowPlugin.SERVER_FOR_PROJECT,
				confForProject.getServerForProject() != null ? confForProject.getServerForProject().toString() : null);
		putIfNotNull(conf, JiraAutomationWorkflowPlugin.PROJECT_JIRA, confForProject.getProjectKey());
		putIfNotNull(conf, JiraAutomationWorkflowPlugin.REQUEST_TYPE, confForProject.getRequestType());
		putIfNotNull(conf, JiraAutomationWorkflowPlugin.FINAL_STATE, confForProject.getFinalState());
		if (confForProject.getListCufs() != null) {
			conf.put(JiraAutomationWorkflowPlugin.LIST_CUFS, new ObjectMapper().writeValueAsString(confForProject.getListCufs()));
		}
		projectManager.storePluginConfiguration(projectId, WorkspaceType.TEST_CASE_WORKSPACE, PLUGIN_ID, conf);
		Long serverId = confForProject.getServerForProject();
		// The map is stored before this check, so a null or zero server id still writes it. For
		// example, server 0 stores the map and returns null, while server 3 returns the map.
		return serverId == null || serverId == 0L ? null : conf;
	}

	/**
	 * Removes the configuration and stops the project's synchronisation by this plugin.
	 */
	public void removeConfigurationPlugin(Long projectId) {
		// The empty map is stored first; each synchronisation is then disabled and saved on its
		// own.
		projectManager.storePluginConfiguration(projectId, WorkspaceType.TEST_CASE_WORKSPACE, PLUGIN_ID, new HashMap<>());
		for (RemoteSynchronisation sync : remoteSynchronisationDao.findByProjectIdAndKind(projectId, PLUGIN_ID)) {
			sync.setSynchronisationEnable(false);
			remoteSynchronisationDao.save(sync);
		}
	}

	private static void putIfNotNull(Map<String, String> conf, String key, String value) {
		if (value != null) {
			conf.put(key, value);
		}
	}
}
