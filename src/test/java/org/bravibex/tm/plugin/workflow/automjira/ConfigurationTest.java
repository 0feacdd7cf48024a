/*
 * Integration tests of the plugin's project-2 configuration endpoints, run through MockMvc with
 * Spring Security applied and against the stub Jira server set up by PluginTestBase. Requests go
 * through admin, which sends HTTP basic credentials and expects status 200, and configure posts
 * the JSON that conf builds. stored reads the saved plugin entries back through the project
 * service, and syncs reads remote_synchronisation rows by their enabled flag. After each test the
 * configuration is deleted and project 2's synchronisation rows are removed, so every test starts
 * unconfigured.
 */
package org.bravibex.tm.plugin.workflow.automjira;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.bravibex.tm.api.workspace.WorkspaceType.TEST_CASE_WORKSPACE;
import static org.hamcrest.Matchers.contains;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.inject.Inject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.tm.api.automation.workflow.AutomationWorkflow;
import org.bravibex.tm.api.plugin.EntityReference;
import org.bravibex.tm.api.plugin.PluginValidationException;
import org.bravibex.tm.plugin.workflow.automjira.service.JiraClientService;
import org.bravibex.tm.service.project.GenericProjectManagerService;

import privatra.com.atlassian.jira.rest.client.api.domain.CimFieldInfo;
import privatra.com.atlassian.jira.rest.client.api.domain.CimIssueType;
import privatra.com.atlassian.jira.rest.client.api.domain.FieldSchema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class ConfigurationTest extends PluginTestBase {

	/**
	 * Every endpoint is under project 2, and the cleanup SQL and the stored and syncs helpers are
	 * tied to the same id.
	 */
	private static final String BASE = "/backend/plugin/waj/configuration/project/2";
	/**
	 * The key under which the configuration is stored, and the value of the kind column that syncs
	 * filters on.
	 */
	private static final String PLUGIN_ID = "henix.plugin.automation.workflow.automjira";

	@Inject
	private WebApplicationContext wac;
	@Inject
	private AutomationWorkflow workflow;
	@Inject
	private GenericProjectManagerService projects;
	@Inject
	private JiraClientService jiraClientService;
	private MockMvc mvc;

	@BeforeEach
	void buildMvc() {
		// Rebuilt before each test so each one gets a fresh MockMvc that includes the security
		// filter chain, which the forbidden cases depend on.
		mvc = MockMvcBuilders.webAppContextSetup(wac).apply(springSecurity()).build();
	}

	@AfterEach
	void removeConfiguration() throws Exception {
		// The endpoint delete removes the stored configuration but only disables the
		// synchronisation row, as the deletion test shows, so the SQL then removes that row.
		admin(delete(BASE));
		jdbc.update("delete from remote_synchronisation where project_id = 2");
	}

	@Test
	void validateRefusesAnUnconfiguredProjectAndPassesAConfiguredOne() throws Exception {
		EntityReference project = new EntityReference(2L);
		// An unconfigured project must fail validation with exactly this message, and once
		// configured the same call must return without throwing.
		assertThatThrownBy(() -> workflow.validate(project)).isInstanceOf(PluginValidationException.class)
				.hasMessage("The Jira automation workflow is not configured for this project.");
		configure(1, "10003");
		workflow.validate(project);
	}

	@Test
	void theConfigurationPageOffersCredentialedServersProjectsRequestTypesAndTheConfiguration() throws Exception {
		// Before configuration the project list holds only the None placeholder, and no server is
		// chosen.
		admin(get(BASE)).andExpect(jsonPath("$.pluginConfiguration.projects[*].name").value(contains("None")))
				.andExpect(jsonPath("$.configurationForProject.serverForProject").doesNotExist());
		configure(1, "10003");
		// Server ids come back as 0, 1, 2 in that order, with the None placeholder at 0; server 3,
		// which another test shows lacks app-level credentials, is not among them.
		admin(get(BASE)).andExpect(jsonPath("$.pluginConfiguration.servers[*].id").value(contains(0, 1, 2)))
				.andExpect(jsonPath("$.pluginConfiguration.servers[0].name").value("None"))
				.andExpect(jsonPath("$.pluginConfiguration.projects[*].key").value(contains("AUTO")))
				.andExpect(jsonPath("$.pluginConfiguration.requestTypes[*].name").value(contains("Task", "Automation Request")))
				.andExpect(jsonPath("$.configurationForProject.projectKey").value("AUTO"))
				.andExpect(jsonPath("$.configurationForProject.requestType").value("10003"))
				.andExpect(jsonPath("$.configurationForProject.listCufs[0].valueCuf").value("R-1"))
				.andExpect(jsonPath("$.project.name").value("Back office"));
	}

	@Test
	void projectsOfAServerAndTheNonePlaceholderOfServerZero() throws Exception {
		admin(get(BASE + "/server/1/projects")).andExpect(jsonPath("$[*].key").value(contains("AUTO")));
		// Server 0 stands for no server and answers a single None project whose id is 0.
		admin(get(BASE + "/server/0/projects")).andExpect(jsonPath("$[*].name").value(contains("None")))
				.andExpect(jsonPath("$[0].id").value(0));
	}

	@Test
	void requestTypesOfAJiraProjectOnTheOAuthServer() throws Exception {
		// Request types come back in id order, 10002 Task then 10003 Automation Request, matching
		// the names on the configuration page.
		admin(get(BASE + "/server/2/projects/AUTO/request-types"))
				.andExpect(jsonPath("$[*].id").value(contains(10002, 10003)))
				.andExpect(jsonPath("$[*].name").value(contains("Task", "Automation Request")));
	}

	/** Input type and first allowed value of each required field; system fields and optional ones are left out. */
	@Test
	void mandatoryCustomFieldsOfAnIssueTypeWithInputTypesAndAllowedValues() throws Exception {
		String body = admin(get(BASE + "/server/1/projects/AUTO/issueType/10003/mandatoryCufs")).andReturn().getResponse()
				.getContentAsString();
		// Keyed by idCuf so that the comparison below does not depend on the order in which the
		// fields come back.
		Map<String, JsonNode> cufs = new HashMap<>();
		new ObjectMapper().readTree(body).forEach(c -> cufs.put(c.get("idCuf").asText(), c));
		Map<String, String> actual = new HashMap<>();
		// Each field is reduced to its type plus the scalar of its first allowed value, trimmed so
		// that a field without allowed values gives its type alone; for example priority gives
		// select Highest and labels gives labels.
		cufs.forEach((id, c) -> actual.put(id, (c.get("typeCuf").asText() + " " + c.at("/allowedValues/0/scalar").asText()).trim()));
		Map<String, String> expected = new HashMap<>(Map.of("labels", "labels", "priority", "select Highest"));
		// Expected entries for customfield_10100 to customfield_10114 in id order: index i maps to
		// 10100 + i, so select Full is 10102 and cascadingselect Frontend is 10111.
		String[] types = {"text", "text", "select Full", "number", "url", "datetime", "date", "textarea", "checkbox Linux",
				"option Staging", "multiselect Firefox", "cascadingselect Frontend", "version 1.0", "project AUTO", "multiversion 1.0"};
		for (int i = 0; i < types.length; i++) {
			expected.put("customfield_" + (10100 + i), types[i]);
		}
		assertThat(actual).isEqualTo(expected);
		// Checks beyond the first allowed value: the id of the select field's second option, and
		// the second part of the cascading field's first composite value.
		assertThat(cufs.get("customfield_10102").at("/allowedValues/1/id").asText()).isEqualTo("10201");
		assertThat(cufs.get("customfield_10111").at("/allowedValues/0/composite/1/scalar").asText()).isEqualTo("Search");
	}

	@Test
	void aRemoteIssueExistsUntilItIsDeleted() throws Exception {
		// The issue is created directly on the stub, not through the plugin, and its key is read
		// from the answer.
		String key = new ObjectMapper().readTree(jira("POST", "",
				"{\"fields\":{\"project\":{\"key\":\"AUTO\"},\"issuetype\":{\"id\":\"10002\"},\"summary\":\"Exists\"}}")).get("key").asText();
		// The endpoint answers with the bare text true or false.
		admin(get(BASE + "/server/1/remoteIssue/" + key)).andExpect(content().string("true"));
		jira("DELETE", "/" + key, null);
		admin(get(BASE + "/server/1/remoteIssue/" + key)).andExpect(content().string("false"));
	}

	@Test
	void postingTheConfigurationStoresItAndCreatesThenUpdatesTheSynchronisation() throws Exception {
		// A configuration on server 0 is stored, but it creates no synchronisation row.
		configure(0, "10003");
		assertThat(stored()).containsEntry("serverForProject", "0");
		assertThat(jdbc.queryForObject("select count(*) from remote_synchronisation where project_id = 2", Integer.class)).isZero();
		configure(1, "10003");
		assertThat(stored()).containsEntry("serverForProject", "1").containsEntry("projectKey", "AUTO")
				.containsEntry("requestType", "10003").containsEntry("finalState", "Done")
				.hasEntrySatisfying("listCufs", cufs -> assertThat(cufs).contains("\"valueCuf\":\"R-1\""));
		// The select value is compared character for character: project =AUTO with no space after
		// the equals sign, then the issue type id.
		assertThat(syncs(true)).containsExactly("project =AUTO AND issuetype = 10003");
		configure(1, "10002");
		// Reconfiguring rewrites the same enabled row: containsExactly proves there is still
		// exactly one row, now carrying 10002.
		assertThat(syncs(true)).containsExactly("project =AUTO AND issuetype = 10002");
	}

	@Test
	void deletingTheConfigurationRemovesItAndDisablesTheSynchronisation() throws Exception {
		configure(1, "10003");
		// Deletion clears the stored entries but keeps the synchronisation row and its query, only
		// switched off.
		admin(delete(BASE));
		assertThat(stored()).isEmpty();
		assertThat(syncs(true)).isEmpty();
		assertThat(syncs(false)).containsExactly("project =AUTO AND issuetype = 10003");
	}

	@Test
	void theConfigurationIsRefusedToAUserWhoIsNeitherAdminNorProjectManager() throws Exception {
		// A plain USER gets 403 on both post and delete, and nothing is written or removed, while
		// a TM_PROJECT_MANAGER may read the page.
		mvc.perform(post(BASE).with(user("tester").roles("USER")).contentType(APPLICATION_JSON).content(conf(1, "10003")))
				.andExpect(status().isForbidden());
		assertThat(stored()).isEmpty();
		configure(1, "10003");
		mvc.perform(delete(BASE).with(user("tester").roles("USER"))).andExpect(status().isForbidden());
		assertThat(stored()).containsEntry("projectKey", "AUTO");
		mvc.perform(get(BASE).with(user("lead").roles("TM_PROJECT_MANAGER"))).andExpect(status().isOk());
	}

	/** Standard fields such as summary stand in every issue type that create-meta returns. */
	@Test
	void theFieldsOfSeveralIssueTypesAreMergedIntoOneMap() {
		// The same summary field appears in both issue types and must collapse to one key, leaving
		// only summary and the single custom field.
		FieldSchema text = new FieldSchema("string", null, "summary", null, null);
		CimFieldInfo summary = new CimFieldInfo("summary", true, "Summary", text, null);
		Map<String, CimFieldInfo> task = Map.of("summary", summary);
		Map<String, CimFieldInfo> request = Map.of("summary", summary,
				"customfield_10100", new CimFieldInfo("customfield_10100", true, "Automation Ref", text, null));
		assertThat(jiraClientService.getIssueTypeWithAllFields(List.of(new CimIssueType(null, 10002L, "Task", false, "", null, task),
				new CimIssueType(null, 10003L, "Automation Request", false, "", null, request)))).containsOnlyKeys("summary", "customfield_10100");
	}

	@Test
	void aServerWithoutAppLevelCredentialsIsAnError() {
		// The failure escapes MockMvc as an exception rather than an error status, so its root
		// cause is inspected; either exception type is accepted.
		assertThatThrownBy(() -> admin(get(BASE + "/server/3/projects"))).getRootCause()
				.isInstanceOfAny(NoSuchElementException.class, BugTrackerNoCredentialsException.class);
	}

	private ResultActions admin(MockHttpServletRequestBuilder request) throws Exception {
		// Every call also asserts status 200, so a failing admin request stops the test at this
		// point.
		return mvc.perform(request.with(httpBasic("admin", "admin"))).andExpect(status().isOk());
	}

	private void configure(long server, String requestType) throws Exception {
		admin(post(BASE).contentType(APPLICATION_JSON).content(conf(server, requestType)));
	}

	private static String conf(long server, String requestType) {
		// Builds a configuration with project AUTO, final state Done and one text custom field,
		// customfield_10100, set to R-1; only the server and the request type vary between tests.
		return "{\"serverForProject\":" + server + ",\"projectKey\":\"AUTO\",\"requestType\":\"" + requestType + "\",\"finalState\":\"Done\","
				+ "\"listCufs\":[{\"idCuf\":\"customfield_10100\",\"nameCuf\":\"Automation Ref\",\"typeCuf\":\"text\",\"valueCuf\":\"R-1\"}]}";
	}

	private Map<String, String> stored() {
		// Reads project 2's entries for the test case workspace; an empty map means nothing is
		// stored.
		return projects.getPluginConfiguration(2L, TEST_CASE_WORKSPACE, PLUGIN_ID);
	}

	private List<String> syncs(boolean enabled) {
		// Only rows for server 1 are read, so a configuration on server 0 never appears here.
		return jdbc.queryForList("select select_value from remote_synchronisation where project_id = 2 and server_id = 1"
				+ " and kind = ? and synchronisation_enable = ?", String.class, PLUGIN_ID, enabled);
	}
}
