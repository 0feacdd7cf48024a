/*
 * Serves the per-project settings of the Jira automation workflow plugin. It builds the settings
 * page from three sources: the Jira servers that have application-level credentials, the Jira
 * projects visible on the configured server, and that project's request types. It also stores a
 * project's settings and records a query-based remote synchronisation for them. Each remote lookup
 * takes a fresh JiraClient from the provider, authenticates it against the BugTracker found by id,
 * and closes it through try-with-resources; a missing-credentials failure is rethrown with a
 * localized message. The configuration map keys "serverForProject", "projectKey" and "requestType"
 * tie the stored settings to these lookups. Several methods call back through the injected
 * ConfigurationService bean rather than calling this object directly.
 */
package org.bravibex.tm.plugin.workflow.automjira.service;

import privatra.com.atlassian.jira.rest.client.api.RestClientException;
import privatra.com.atlassian.jira.rest.client.api.domain.BasicProject;
import privatra.com.atlassian.jira.rest.client.api.domain.Issue;
import privatra.com.atlassian.jira.rest.client.api.domain.IssueType;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.helper.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.api.plugin.PluginValidationException;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.workflow.automjira.client.JiraClient;
import org.bravibex.tm.plugin.workflow.automjira.configuration.JiraAutomationWorkflowPlugin;
import org.bravibex.tm.plugin.workflow.automjira.domain.Configuration;
import org.bravibex.tm.plugin.workflow.automjira.domain.ConfigurationForProject;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;
import org.bravibex.tm.plugin.workflow.automjira.domain.RestThirdPartyServer;
import org.bravibex.tm.plugin.workflow.automjira.helpers.Util;
import org.bravibex.tm.plugin.workflow.automjira.repository.PluginDao;
import org.bravibex.tm.plugin.workflow.automjira.synchronisation.service.SynchronizationService;
import org.bravibex.tm.service.bugtracker.BugTrackerFinderService;
import org.bravibex.tm.service.bugtracker.BugTrackerManagerService;
import org.bravibex.tm.service.internal.repository.ProjectDao;
import org.bravibex.tm.service.internal.repository.RemoteSynchronisationDao;
import org.bravibex.tm.service.project.GenericProjectManagerService;
import org.bravibex.tm.service.servers.CredentialsProvider;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

@Service
@Transactional
public class ConfigurationServiceImpl implements ConfigurationService {
	private static final String PROJECT_LEADER_OR_ADMIN = "hasRole('ROLE_ADMIN') or hasRole('ROLE_TM_PROJECT_MANAGER')";
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationServiceImpl.class);
	@Inject
	private PluginDao pluginDao;
	@Inject
	private CredentialsProvider credentialsProvider;
	@Inject
	private InternationalizationHelper i18nhelper;
	@PersistenceContext
	private EntityManager entityManager;
	@Inject
	private InternationalizationHelper inHelper;
	@Inject
	private BugTrackerFinderService serverFinder;
	@Inject
	private Provider<JiraClient> provider;
	@Inject
	private BugTrackerManagerService btService;
	@Inject
	private ConfigurationService configurationService;
	@Inject
	private GenericProjectManagerService projectManager;
	@Inject
	private SynchronizationService synchronizationService;
	@Inject
	private ProjectDao projectDao;
	@Inject
	private RemoteSynchronisationDao remoteSynchronisationDao;

	@Override
	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public Configuration getConfigurationPage(Long idProject) throws IOException{
		// Stays null unless the configured project key is found among the projects of the
		// configured server, so a remote project that no longer exists leaves the request types
		// unset instead of triggering a lookup.
		List<IssueType> listRequestTypes = null;
		Map<String,String> conf = projectManager.getPluginConfiguration(idProject, WorkspaceType.TEST_CASE_WORKSPACE,JiraAutomationWorkflowPlugin.PLUGIN_ID);
		Configuration configuration =  new Configuration();
		// Both Jira server kinds, REST and cloud, are merged into one list before filtering by
		// credentials.
		List<BugTracker> bugtrackers = btService.findByKind("jira.rest");
		List<BugTracker> cloudBugtrackers = btService.findByKind("jira.cloud");
		bugtrackers.addAll(cloudBugtrackers);
		List<BasicProject> listProjects = initListProjects(conf);
		// When no projectKey is stored, get returns null and equals(null) is false, so no project
		// matches.
		boolean isProjectStillExist = listProjects.stream().anyMatch(it -> it.getKey().equals(conf.get("projectKey")));
		if(isProjectStillExist) {
			listRequestTypes = initListRequestType(conf);
		}
		configuration.setServers(configurationService.toRestServers(bugtrackers));
		configuration.setRequestTypes(listRequestTypes);
		configuration.setProjects(listProjects);
		return configuration;
	}

	@Override
	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public ConfigurationForProject getConfigurationForProject(Long idProject) throws IOException{
		ConfigurationForProject confForProject = pluginDao.loadConfigurationForProject(idProject);
		// The id is set on the loaded settings so the returned object carries the project it
		// belongs to.
		confForProject.setProjectId(idProject);
		return confForProject;
	}

	@Override
	public Collection<RestThirdPartyServer> toRestServers(List<BugTracker> btrackers) {
		// Only trackers with application-level credentials are kept, in their original order.
		List<RestThirdPartyServer> servers =  btrackers.stream().filter(bt -> credentialsProvider.hasAppLevelCredentials(bt) )
				.map(bt -> new RestThirdPartyServer(bt.getId(),bt.getName(), bt.getUrl()) )
				.collect(Collectors.toList());
		String nullServerName = i18nhelper.internationalize("label.None", Util.getLocale());
		// A localized "None" entry with id 0 is put first. For trackers A and B that both have
		// credentials the result is [None(0), A, B]. Id 0 is the value initListProjects and
		// initListRequestType treat as "no server".
		RestThirdPartyServer nullServer = new RestThirdPartyServer(0L, nullServerName,null);
		servers.add(0, nullServer);
		return servers;
	}

	@Override
	public void addRemoteSynchronisation(Long projectId, Map<String, String> conf){
		RemoteSynchronisation sync = null;
		// Reuses an existing synchronisation of this plugin kind for the project; when several
		// exist, the loop leaves the last one in sync.
		List<RemoteSynchronisation> listSync = remoteSynchronisationDao.findByProjectIdAndKind(projectId, JiraAutomationWorkflowPlugin.PLUGIN_ID);
		if(listSync.isEmpty()) {
			sync = new RemoteSynchronisation();
		}else {
			for(RemoteSynchronisation existingSync : listSync) {
				sync = existingSync;
			}
		}
		Project project = projectDao.getOne(projectId);
		// Long.parseLong throws NumberFormatException when "serverForProject" is missing or not
		// numeric.
		BugTracker bugtracker = serverFinder.findById(Long.parseLong(conf.get("serverForProject")));
		sync.setKind(JiraAutomationWorkflowPlugin.PLUGIN_ID);
		sync.setName("automJiraSync");
		sync.setProject(project);
		sync.setServer(bugtracker);
		sync.setSelectType("QUERY");
		// With projectKey "ABC" and requestType "10001" the stored query is "project =ABC AND
		// issuetype = 10001".
		sync.setSelectValue(createQuery(conf));
		sync.setSynchronisationEnable(true);
		// Flushing right after persist sends the insert or update to the database now, so
		// constraint failures surface in this call rather than at commit.
		entityManager.persist(sync);
		entityManager.flush();

	}

	@Override
	public List<CustomFieldInfo> getMandatoryCustomFieldsByIssueTypeId(String projectKey, Long issueTypeId, Long idServer) {
		List<CustomFieldInfo> listMandatoryCufs;
		// The client is closed by try-with-resources even when authentication or the lookup fails.
		try (JiraClient jiraClient = provider.get()) {
			BugTracker bugtracker = serverFinder.findById(idServer);
			jiraClient.jiraClientAuthentication(bugtracker);
			listMandatoryCufs = jiraClient.listMandatoryCufsInfoForIssueType(projectKey,issueTypeId);
		}catch(BugTrackerNoCredentialsException ex) {
			String message = i18nhelper.internationalize("thirdpartyserver.admin.messages.testcreds.fail", Util.getLocale());
			throw new BugTrackerNoCredentialsException(message, ex);
		}
		return listMandatoryCufs;

	}

	@Override
	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void configurePlugin(Long projectId, ConfigurationForProject configForProject)throws JsonProcessingException{
		// The DAO returns the stored map; a null result means no remote synchronisation is
		// recorded.
		Map<String, String> conf = pluginDao.storeConfigurationForProject(projectId, configForProject);
		if(conf !=null) {
			this.addRemoteSynchronisation(projectId, conf);}
	}

	@Override
	public List<BasicProject> initEmptyListProjectsJira() {
		String nullProjectName = i18nhelper.internationalize("label.None", Util.getLocale());
		// A one-element "None" placeholder with id 0, used when the project has no settings yet.
		return Collections.singletonList(new BasicProject(null, "", 0L, nullProjectName));
	}

	@Override
	public List<IssueType> initEmptyListRequestType() {
		String nullRequestTypeName = i18nhelper.internationalize("label.None", Util.getLocale());
		// A one-element "None" placeholder request type with id 0, used when the project has no
		// settings yet.
		return Collections.singletonList(new IssueType(null, 0L, nullRequestTypeName, false, "", null));
	}

	@Override
	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public List<BasicProject> getProjectByIdServer(Long idServer) {
		 try(JiraClient jiraClient = provider.get()) {
			BugTracker bugtracker = serverFinder.findById(idServer);
			jiraClient.jiraClientAuthentication(bugtracker);
			// The visible projects are only those the server's credentials allow Jira to return.
			return Util.toList(jiraClient.getAllVisibleProjects());
		}catch(BugTrackerNoCredentialsException ex) {
			String message = i18nhelper.internationalize("thirdpartyserver.admin.messages.testcreds.fail", Util.getLocale());
			throw new BugTrackerNoCredentialsException(message, ex);
		}
	}

	@Override
	public List<IssueType> getRequestTypesByProject(String projectKey, Long serverId) throws IOException {
		 try(JiraClient jiraClient = provider.get()){
			BugTracker bugtracker = serverFinder.findById(serverId);
			jiraClient.jiraClientAuthentication(bugtracker);
			return Util.toList(jiraClient.getRequestTypesByProject(projectKey));
		}catch(BugTrackerNoCredentialsException ex) {
			String message = i18nhelper.internationalize("thirdpartyserver.admin.messages.testcreds.fail", Util.getLocale());
			throw new BugTrackerNoCredentialsException(message, ex);
		}
	}

	@Override
	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void removeConfigurationPlugin(Long projectId) {
		// Only the stored plugin settings are removed here; the remote synchronisation record is
		// not touched.
		pluginDao.removeConfigurationPlugin(projectId);

	}

	@Override
	public Issue getRemoteIssue(String remoteIssueKey, Long serverId) throws RestClientException{
		BugTracker bugtracker = serverFinder.findById(serverId);
		// The issue lookup is delegated to the synchronisation service, using the tracker found by
		// id.
		return synchronizationService.findRemoteIssueByKey(remoteIssueKey, bugtracker);
	}

	@Override
	public List<IssueType> initListRequestType(Map<String,String> conf) throws IOException{
		List<IssueType> listRequestTypes = new ArrayList<>();
		Long serverId = null;
		// Empty settings give the placeholder list. Otherwise a blank project key, a missing
		// server or server id 0 give an empty list. For example,
		// {"serverForProject":"0","projectKey":"ABC"} returns [].
		if(conf.isEmpty()) {
			listRequestTypes = configurationService.initEmptyListRequestType();
		}else {
			String projectKey = conf.get("projectKey");
			if (conf.containsKey("serverForProject")) {
				// Long.valueOf throws NumberFormatException on a non-numeric server id.
				serverId = Long.valueOf(conf.get("serverForProject"));
			}
			if (!StringUtil.isBlank(projectKey) && serverId != null && !serverId.equals(0L)) {
				listRequestTypes = Util.toList(configurationService.getRequestTypesByProject(projectKey, serverId));
			}
		}
		return listRequestTypes;

	}

	@Override
	public List<BasicProject> initListProjects(Map<String,String> conf) throws IOException{
		List<BasicProject> listProjects = new ArrayList<>();
		if(conf.isEmpty()) {
			listProjects = configurationService.initEmptyListProjectsJira();
		}else {
			// A missing server key maps to null, which, like id 0 (the "None" entry), yields an
			// empty project list.
			Long idServer = conf.get("serverForProject") != null ? Long.valueOf(conf.get("serverForProject")) : null;
			if(idServer != null && !idServer.equals(0L)) {
				listProjects = Util.toList(configurationService.getProjectByIdServer(idServer));
			}
		}
		return listProjects;

	}

private void validateFields(String value) {
    // StringUtils.isBlank treats null, the empty string and whitespace-only text alike.
    if (StringUtils.isBlank(value)) {
    	throw new PluginValidationException(inHelper.internationalize("workflow.automation.jira.empty.field", Util.getLocale()));
    }
}

private String createQuery(Map<String, String> conf) {
    // The query is built by concatenation, so a missing key appears in it as the text null.
    return "project ="+conf.get("projectKey")+" AND issuetype = "+conf.get("requestType");
}

}
