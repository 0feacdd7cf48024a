/*
 * Serves the REST calls behind the plugin's per-project configuration page. A GET on the base path
 * returns one model that combines the saved project settings, the plugin configuration and the
 * project. Nested GETs query a Jira server for projects, request types, mandatory custom fields
 * and whether an issue exists. POST saves the settings and DELETE removes them. Every handler
 * delegates to ConfigurationService, and the controller keeps no state except its two final
 * collaborators.
 */
package org.bravibex.tm.plugin.workflow.automjira.controller;

import privatra.com.atlassian.jira.rest.client.api.RestClientException;
import privatra.com.atlassian.jira.rest.client.api.domain.BasicProject;
import privatra.com.atlassian.jira.rest.client.api.domain.IssueType;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.bravibex.tm.domain.project.GenericProject;
import org.bravibex.tm.plugin.workflow.automjira.configuration.JiraAutomationWorkflowPlugin;
import org.bravibex.tm.plugin.workflow.automjira.domain.Configuration;
import org.bravibex.tm.plugin.workflow.automjira.domain.ConfigurationForProject;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;
import org.bravibex.tm.plugin.workflow.automjira.service.ConfigurationService;
import org.bravibex.tm.service.project.GenericProjectFinder;

/**
 * Because {projectId} sits in the class mapping, every handler path starts with a project, for
 * example backend/plugin/waj/configuration/project/42/server/3/projects.
 */
@Controller(value = "squash.tm.plugin.automjira.configurationController")
@RequestMapping("backend/" + JiraAutomationWorkflowPlugin.URL_TEMPLATE)
public class ConfigurationController {
    private final ConfigurationService pluginService;
    private final GenericProjectFinder genericProjectFinder;

    /**
     * Constructor injection lets both collaborators be final and set once.
     */
    public ConfigurationController(ConfigurationService pluginService, GenericProjectFinder genericProjectFinder) {
        this.pluginService = pluginService;
        this.genericProjectFinder = genericProjectFinder;
    }

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public ConfigPageModel getConfigForProject(@PathVariable("projectId") Long projectId) throws IOException{
        ConfigPageModel configPageModel = new ConfigPageModel();
        // Three separate lookups with the same project id are put into one response, so the page
        // needs only one request.
        configPageModel.setConfigurationForProject(pluginService.getConfigurationForProject(projectId));
        configPageModel.setPluginConfiguration(
            pluginService.getConfigurationPage(projectId));
        configPageModel.setProject(genericProjectFinder.findById(projectId));
        return configPageModel;
    }

    @GetMapping(value = "/server/{serverId}/projects")
    @ResponseBody
    public Iterable<BasicProject> getProjectByIdServer(
        @PathVariable("serverId") Long serverId
    ) throws IOException {
        Iterable<BasicProject> listProjects = null;
        // A server id of 0 means no server is selected, so the service's empty project list is
        // returned and no server is queried.
        if (serverId != 0) {
            listProjects = pluginService.getProjectByIdServer(serverId);
        } else {
            listProjects = pluginService.initEmptyListProjectsJira();
        }
        return listProjects;
    }

    @GetMapping(value = "/server/{serverId}/projects/{projectKey}/request-types")
    @ResponseBody
    public List<IssueType> getRequestTypeByIdServer(
        @PathVariable("projectKey") String projectKey,
        @PathVariable("serverId") Long serverId
    ) throws IOException {
        List<IssueType> listRequestType;
        // With no project key, request types cannot be looked up, so an empty list from the
        // service is returned instead.
        if (projectKey != null) {
            listRequestType = pluginService.getRequestTypesByProject(projectKey, serverId);
        } else {
            listRequestType = pluginService.initEmptyListRequestType();
        }
        return listRequestType;
    }

    @GetMapping(value = "/server/{serverId}/projects/{projectKey}/issueType/{issueTypeId}/mandatoryCufs")
    @ResponseBody
    public List<CustomFieldInfo> getMandatoryCufsForIssueType(
        @PathVariable("projectKey") String projectKey,
        @PathVariable("serverId") Long serverId,
        @PathVariable("issueTypeId") Long issueTypeId
    ) {
        // The service takes the project key, the issue type id and the server id in that order,
        // which differs from the order in the path.
        return pluginService.getMandatoryCustomFieldsByIssueTypeId(projectKey, issueTypeId, serverId);
    }

    @GetMapping(value = "/server/{serverId}/remoteIssue/{remoteIssueKey}")
    @ResponseBody
    public boolean remoteIssueExist(
        @PathVariable("remoteIssueKey") String remoteIssueKey,
        @PathVariable("serverId") Long serverId) throws RestClientException {
          // An issue counts as existing when the service returns a non-null issue; a
          // RestClientException from the lookup is passed to the caller.
          return pluginService.getRemoteIssue(remoteIssueKey, serverId) != null ;
    }

    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public void configurePlugin(@PathVariable("projectId") Long projectId,
        @RequestBody ConfigurationForProject configForProject) throws JsonProcessingException {
        // The request body is read as JSON into ConfigurationForProject, and a
        // JsonProcessingException from saving it is passed to the caller.
        pluginService.configurePlugin(projectId, configForProject);
    }

    @RequestMapping(method = RequestMethod.DELETE)
    @ResponseBody
    public void removeConfigurationPlugin(@PathVariable("projectId") Long projectId) {
        // Removes the saved Jira settings for this project.
        pluginService.removeConfigurationPlugin(projectId);
    }

    // The model that is sent to the view when the configuration page must be displayed.
    static class ConfigPageModel {
        /**
         * These three fields are written to the JSON response through their getters.
         */
        private GenericProject project;
        private Configuration pluginConfiguration;
        private ConfigurationForProject configurationForProject;

        public GenericProject getProject() {
            return project;
        }

        public void setProject(GenericProject project) {
            this.project = project;
        }

        public Configuration getPluginConfiguration() {
            return pluginConfiguration;
        }

        public void setPluginConfiguration(Configuration pluginConfiguration) {
            this.pluginConfiguration = pluginConfiguration;
        }

        public ConfigurationForProject getConfigurationForProject() {
            return configurationForProject;
        }

        public void setConfigurationForProject(ConfigurationForProject configurationForProject) {
            this.configurationForProject = configurationForProject;
        }
    }
}
