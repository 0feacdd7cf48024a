/*
 * Tests ticket creation and linking on the stub Jira server for project 1, configured through the
 * configure helper on server 1 with project AUTO and final state Done. createNewTicketRemoteServer
 * creates the issue and returns its key, or null when no ticket is created, and
 * createRemoteAutomationRequestExtenderForTestCaseIfNotExist records the link; createAndLink calls
 * both in that order. Cleanup deletes the links of requests 1 to 3 and project 1's synchronisation
 * rows and configuration, and resets server 1's URL.
 */
package org.bravibex.tm.plugin.workflow.automjira;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.test.context.support.WithMockUser;
import org.bravibex.tm.api.automation.workflow.AutomationWorkflow;
import org.bravibex.tm.api.plugin.PluginValidationException;
import org.bravibex.tm.plugin.workflow.automjira.domain.ConfigurationForProject;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;
import org.bravibex.tm.plugin.workflow.automjira.service.ConfigurationService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

@WithMockUser(roles = "ADMIN")
class TicketCreationTest extends PluginTestBase {

	/**
	 * The host's test case page URL; ticket descriptions add the test case id to it.
	 */
	private static final String TC_URL = "http://localhost:8080/squash/test-case-workspace/test-case/";
	private static final ObjectMapper JSON = new ObjectMapper();

	@Inject
	private AutomationWorkflow workflow;
	@Inject
	private ConfigurationService config;

	@AfterEach
	void cleanUp() {
		jdbc.update("delete from remote_automation_request_extender where automation_request_id in (?, ?, ?)", 1, 2, 3);
		jdbc.update("delete from remote_synchronisation where project_id = ?", 1);
		// The entries are found through project 1's configuration rows, so they must be deleted
		// before those rows or they would no longer be selected.
		jdbc.update("delete from plugin_configuration_entries where plugin_configuration_id in "
				+ "(select id from plugin_configuration where project_id = ?)", 1);
		jdbc.update("delete from plugin_configuration where project_id = ?", 1);
		// Restores the stub URL that the invalid-URL test overwrites.
		jdbc.update("update bug_tracker set url = ? where id = ?", jiraUrl(), 1);
	}

	@Test
	void createsTheTicketInTheConfiguredProjectWithSummaryAndDescription() throws Exception {
		configure("10002", null);
		// Test case 2 has a script, so its description carries a Script line, while test case 3
		// carries an Automated test line instead; each description ends with the priority.
		JsonNode fields = issue(workflow.createNewTicketRemoteServer(2L)).get("fields");
		assertThat(fields.at("/project/key").asText()).isEqualTo("AUTO");
		assertThat(fields.at("/issuetype/id").asText()).isEqualTo("10002");
		assertThat(fields.get("summary").asText()).isEqualTo("TC-2 - Search a product");
		assertThat(fields.get("description").asText()).isEqualTo("Test case: " + TC_URL + "2\n"
				+ "Script: http://localhost/scm/shop-features/search.feature\nPriority: 2");
		fields = issue(workflow.createNewTicketRemoteServer(3L)).get("fields");
		assertThat(fields.get("description").asText()).isEqualTo("Test case: " + TC_URL + "3\n"
				+ "Automated test: shop-automation/src/test/java/CheckoutTest.java\nPriority: 3");
	}

	@Test
	void linksTheTicketOnce() throws Exception {
		configure("10002", null);
		String key = createAndLink(1L);
		// The second call finds the existing link and adds nothing, so request 1 keeps a single
		// row.
		workflow.createRemoteAutomationRequestExtenderForTestCaseIfNotExist(key, 1L);
		List<Map<String, Object>> links = jdbc.queryForList("select * from remote_automation_request_extender where automation_request_id = ?", 1);
		assertThat(links).hasSize(1);
		Map<String, Object> link = links.get(0);
		// A new link starts with status To Do, assignee N/A and the ticket's browse URL on server
		// 1.
		assertThat(link).containsEntry("remote_issue_key", key).containsEntry("remote_request_status", "To Do")
				.containsEntry("remote_request_url", jiraUrl() + "/browse/" + key)
				.containsEntry("remote_assigned_to", "N/A").containsEntry("server_id", 1L);
		// The values sent to Jira are stored as JSON and compared as trees, so key order does not
		// matter; an empty sharing path and an empty script are stored as empty strings.
		assertThat(JSON.readTree((String) link.get("sent_value_for_sync"))).isEqualTo(JSON.readTree("{\"referenceTestCase\":\"TC-1\","
				+ "\"nameTestCase\":\"Log in\",\"urlTestCase\":\"" + TC_URL + "1\",\"pathSharingServerTestCase\":\"\","
				+ "\"scriptTaTestCase\":\"\",\"prioriteTestCase\":\"1\"}"));
	}

	@Test
	void refusesATestCaseWhoseProjectHasNoConfiguration() {
		// Project 1 has no configuration at this point, because the cleanup removed it.
		assertThatThrownBy(() -> workflow.createNewTicketRemoteServer(1L)).isInstanceOf(PluginValidationException.class)
				.hasMessage("The project has no configuration for this plugin: Jira automation workflow");
	}

	@Test
	void aTestCaseWithoutAutomationRequestGetsNoTicketAndCannotBeLinked() throws Exception {
		configure("10002", null);
		// Test case 4 has no automation request, so creation returns null and linking fails with
		// an Error rather than an exception.
		assertThat(workflow.createNewTicketRemoteServer(4L)).isNull();
		assertThatThrownBy(() -> workflow.createRemoteAutomationRequestExtenderForTestCaseIfNotExist("AUTO-1", 4L))
				.isInstanceOf(Error.class).hasMessage("The test case has no automation request.");
	}

	@Test
	void aLiveLinkedTicketBlocksANewOne() throws Exception {
		configure("10002", null);
		String key = createAndLink(1L);
		// A linked ticket that still exists in Jira blocks creation: null comes back and the link
		// keeps the first key.
		assertThat(workflow.createNewTicketRemoteServer(1L)).isNull();
		assertThat(linkedKey(1)).isEqualTo(key);
	}

	@Test
	void aLinkedTicketDeletedInJiraIsReplaced() throws Exception {
		configure("10002", null);
		String key = createAndLink(2L);
		jira("DELETE", "/" + key, null);
		// When the linked ticket is gone from Jira, a new key is returned and the old link row is
		// removed, leaving no link until the new ticket is linked.
		assertThat(workflow.createNewTicketRemoteServer(2L)).isNotNull().isNotEqualTo(key);
		assertThat(linkedKey(2)).isNull();
	}

	@Test
	void aLinkedTicketInTheFinalStateToSynchronizeIsReplaced() throws Exception {
		configure("10002", null);
		String key = createAndLink(3L);
		jira("PUT", "/" + key, "{\"fields\":{\"status\":{\"name\":\"Done\"}}}");
		// Replacement in the final state needs both the Jira status Done and the link marked
		// TO_SYNCHRONIZE, which is set directly here.
		jdbc.update("update remote_automation_request_extender set synchronizable_issue_status = ? where automation_request_id = ?", "TO_SYNCHRONIZE", 3);
		String newKey = workflow.createNewTicketRemoteServer(3L);
		assertThat(newKey).isNotNull().isNotEqualTo(key);
		// The replacement ticket starts afresh in To Do.
		assertThat(issue(newKey).at("/fields/status/name").asText()).isEqualTo("To Do");
		assertThat(linkedKey(3)).isNull();
	}

	@Test
	void sendsEachCustomFieldTypeAsJiraTakesIt() throws Exception {
		// Each row gives the field id, the value as typed in the configuration, and the JSON Jira
		// must receive; for example, cascading select 10240,10241 becomes a parent id with a child
		// id, and a date-time offset written +01:00 is sent as +0100.
		String table = """
				labels|a, b|["a","b"]
				priority|3|{"id":"3"}
				customfield_10100|REF-1|"REF-1"
				customfield_10101|Epic|"Epic"
				customfield_10102|10200|{"id":"10200"}
				customfield_10103|2.5|2.5
				customfield_10104|http://scm/x|"http://scm/x"
				customfield_10105|2026-12-17T10:15:30.000+01:00|"2026-12-17T10:15:30.000+0100"
				customfield_10106|2026-12-17|"2026-12-17"
				customfield_10107|Notes|"Notes"
				customfield_10108|10210,10211|[{"id":"10210"},{"id":"10211"}]
				customfield_10109|10220|{"id":"10220"}
				customfield_10110|10230, 10232|[{"id":"10230"},{"id":"10232"}]
				customfield_10111|10240,10241|{"id":"10240","child":{"id":"10241"}}
				customfield_10112|1.0|{"name":"1.0"}
				customfield_10113|AUTO|{"key":"AUTO"}
				customfield_10114|1.0,2.0|[{"name":"1.0"},{"name":"2.0"}]
				""";
		Map<String, String[]> rows = new HashMap<>();
		table.lines().map(l -> l.split("\\|")).forEach(r -> rows.put(r[0], r));
		// The mandatory fields come from server 1's create-meta for issue type 10003 and must
		// match the table's ids exactly, in any order.
		List<CustomFieldInfo> cufs = config.getMandatoryCustomFieldsByIssueTypeId("AUTO", 10003L, 1L);
		assertThat(cufs).extracting(CustomFieldInfo::getIdCuf).containsExactlyInAnyOrderElementsOf(rows.keySet());
		// Column 1, the typed value, becomes each field's value before the configuration is saved.
		cufs.forEach(c -> c.setValueCuf(rows.get(c.getIdCuf())[1]));
		configure("10003", cufs);
		JsonNode fields = issue(workflow.createNewTicketRemoteServer(1L)).get("fields");
		for (String[] row : rows.values()) {
			// Each field is compared as a JSON tree, so 2.5 must arrive as a number rather than a
			// string.
			assertThat(fields.get(row[0])).as(row[0]).isEqualTo(JSON.readTree(row[2]));
		}
	}

	@Test
	void anInvalidServerUrlIsRefusedWithTheLocalizedMessage() throws Exception {
		configure("10002", null);
		// A URL containing spaces is refused, and the failure surfaces as a plain RuntimeException
		// whose message names the URL.
		jdbc.update("update bug_tracker set url = ? where id = ?", "ht tp://bad url", 1);
		assertThatThrownBy(() -> workflow.createNewTicketRemoteServer(1L)).isExactlyInstanceOf(RuntimeException.class)
				.hasMessage("Url ht tp://bad url is not valid.");
	}

	private void configure(String requestType, List<CustomFieldInfo> cufs) throws Exception {
		ConfigurationForProject conf = new ConfigurationForProject();
		conf.setServerForProject(1L);
		conf.setProjectKey("AUTO");
		conf.setRequestType(requestType);
		conf.setFinalState("Done");
		conf.setListCufs(cufs);
		config.configurePlugin(1L, conf);
	}

	private String createAndLink(long testCaseId) {
		String key = workflow.createNewTicketRemoteServer(testCaseId);
		workflow.createRemoteAutomationRequestExtenderForTestCaseIfNotExist(key, testCaseId);
		return key;
	}

	private String linkedKey(long requestId) {
		// The first linked key, or null when the request has no link.
		return jdbc.queryForList("select remote_issue_key from remote_automation_request_extender where automation_request_id = ?",
				String.class, requestId).stream().findFirst().orElse(null);
	}

	private JsonNode issue(String key) throws Exception {
		return JSON.readTree(jira("GET", "/" + key, null));
	}
}
