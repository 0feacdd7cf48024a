package org.bravibex.tm.plugin.workflow.automjira;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import org.h2.tools.TriggerAdapter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.test.context.support.WithMockUser;
import org.bravibex.tm.api.automation.workflow.AutomationWorkflow;
import org.bravibex.tm.plugin.workflow.automjira.domain.ConfigurationForProject;
import org.bravibex.tm.plugin.workflow.automjira.service.ConfigurationService;

/** The synchronisation run, from the plug-in bean against the Jira stand-in. */
@WithMockUser(roles = "ADMIN")
class SynchronisationTest extends PluginTestBase {

	static final List<String> STATES = new CopyOnWriteArrayList<>();

	/** Records each status the synchronisation row is updated to. */
	public static class Seen extends TriggerAdapter {
		@Override
		public void fire(Connection c, ResultSet old, ResultSet row) throws SQLException {
			STATES.add(row.getString("synchronisation_status"));
		}
	}

	@Inject
	private AutomationWorkflow workflow;

	@Inject
	private ConfigurationService config;

	@BeforeEach
	void configureProject1() throws Exception {
		ConfigurationForProject conf = new ConfigurationForProject();
		conf.setServerForProject(1L);
		conf.setProjectKey("AUTO");
		conf.setRequestType("10002");
		conf.setFinalState("Done");
		config.configurePlugin(1L, conf);
	}

	@AfterEach
	void restoreSample() {
		config.removeConfigurationPlugin(1L);
		jdbc.update("drop trigger if exists seen");
		jdbc.update("delete from remote_automation_request_extender");
		jdbc.update("delete from remote_synchronisation");
		jdbc.update("update test_case set name = ?, last_modified_on = ? where id = ?", "Log in", Timestamp.valueOf("2024-01-10 09:00:00"), 1);
		jdbc.update("update automation_request set request_status = ?", "TRANSMITTED");
		jdbc.update("update stored_credentials set password = ? where id = ?", "jira-secret", 1);
	}

	private String link(long testCaseId) {
		String key = workflow.createNewTicketRemoteServer(testCaseId);
		workflow.createRemoteAutomationRequestExtenderForTestCaseIfNotExist(key, testCaseId);
		return key;
	}

	private Map<String, Object> rare(String key) {
		return jdbc.queryForMap("select * from remote_automation_request_extender where remote_issue_key = ?", key);
	}

	private Map<String, Object> sync() {
		return jdbc.queryForMap("select * from remote_synchronisation");
	}

	/** The fields in the Jira stand-in's answer. */
	private JsonNode jiraFields(String method, String key, String fields) throws Exception {
		String body = jira(method, "/" + key, fields == null ? null : "{\"fields\":" + fields + "}");
		return body.isEmpty() ? null : new ObjectMapper().readTree(body).get("fields");
	}

	@Test
	void aRunBringsJiraChangesToTheHostAndHostChangesToJira() throws Exception {
		String key = link(1);
		jiraFields("PUT", key, "{\"status\":{\"name\":\"In Progress\"},\"assignee\":{\"name\":\"dev\"}}");
		jdbc.update("update test_case set name = ?, last_modified_on = ? where id = ?", "Sign in", new Timestamp(System.currentTimeMillis()), 1);
		jdbc.update("create trigger seen after update on remote_synchronisation for each row call \"" + Seen.class.getName() + "\"");
		STATES.clear();
		Date start = new Date();

		workflow.performSynchronisation().run();

		Map<String, Object> sync = sync();
		assertThat(STATES).containsExactly("RUNNING", "SUCCESS");
		assertThat(sync.get("last_synchronisation_status")).isEqualTo("SUCCESS");
		assertThat((Date) sync.get("last_sync_date")).isAfterOrEqualTo(start).isEqualTo(sync.get("last_successful_sync_date"));
		Map<String, Object> link = rare(key);
		assertThat(link.get("remote_request_status")).isEqualTo("In Progress");
		assertThat(link.get("remote_assigned_to")).isEqualTo("Dev User");
		assertThat(link.get("remote_request_url")).isEqualTo(jiraUrl() + "/browse/" + key);
		assertThat(link.get("synchronizable_issue_status")).isEqualTo("TO_SYNCHRONIZE");
		assertThat(jdbc.queryForObject("select request_status from automation_request where id = ?", String.class, 1)).isEqualTo("TRANSMITTED");
		assertThat(jiraFields("GET", key, null).get("summary").asText()).isEqualTo("TC-1 - Sign in");
		assertThat((String) link.get("sent_value_for_sync")).contains("\"Sign in\"");
		assertThat((Date) link.get("last_sync_date_squash")).isAfterOrEqualTo(start);
		assertThat((Date) link.get("last_sync_date")).isAfterOrEqualTo(start);
	}

	@Test
	void aTicketInTheFinalStateMakesTheRequestAutomated() throws Exception {
		jiraFields("PUT", link(2), "{\"status\":{\"name\":\"Done\"}}");
		workflow.performSynchronisation().run();
		assertThat(jdbc.queryForObject("select request_status from automation_request where id = ?", String.class, 2)).isEqualTo("AUTOMATED");
	}

	@Test
	void ticketsGoneFromTheQueryAreMarkedDeletedOrNonCompliant() throws Exception {
		String deleted = link(1);
		String otherType = link(2);
		jiraFields("DELETE", deleted, null);
		jiraFields("PUT", otherType, "{\"issuetype\":{\"id\":\"10003\",\"name\":\"Automation Request\"}}");
		workflow.performSynchronisation().run();
		assertThat(rare(deleted).get("synchronizable_issue_status")).isEqualTo("DELETED");
		assertThat(rare(otherType).get("synchronizable_issue_status")).isEqualTo("NON_COMPLIANT");
		assertThat(sync().get("synchronisation_status")).isEqualTo("SUCCESS");
	}

	@Test
	void anUnchangedTestCaseLeavesJiraUntouched() throws Exception {
		String key = link(3);
		String updated = jiraFields("GET", key, null).get("updated").asText();
		workflow.performSynchronisation().run();
		assertThat(jiraFields("GET", key, null).get("updated").asText()).isEqualTo(updated);
		assertThat(rare(key).get("synchronizable_issue_status")).isEqualTo("TO_SYNCHRONIZE");
		assertThat(rare(key).get("last_sync_date_squash")).isNull();
	}

	@Test
	void aRunThatJiraRefusesEndsInFailure() throws Exception {
		jdbc.update("update stored_credentials set password = ? where id = ?", "wrong", 1);
		workflow.performSynchronisation().run();
		assertThat(sync().get("synchronisation_status")).as("a refused search with no linked ticket").isEqualTo("FAILURE");
		jdbc.update("update stored_credentials set password = ? where id = ?", "jira-secret", 1);
		String key = link(1);
		jdbc.update("update stored_credentials set password = ? where id = ?", "wrong", 1);
		workflow.performSynchronisation().run();
		Map<String, Object> sync = sync();
		assertThat(sync.get("synchronisation_status")).isEqualTo("FAILURE");
		assertThat(sync.get("last_synchronisation_status")).isEqualTo("FAILURE");
		assertThat(sync.get("last_successful_sync_date")).isNull();
		assertThat(rare(key).get("synchronizable_issue_status")).isNull();
	}

	@Test
	void aDisabledSynchronisationIsLeftAlone() throws Exception {
		String key = link(1);
		jiraFields("PUT", key, "{\"status\":{\"name\":\"In Progress\"}}");
		config.removeConfigurationPlugin(1L);
		workflow.performSynchronisation().run();
		assertThat(sync().get("synchronisation_status")).isEqualTo("NEVER_EXECUTED");
		assertThat(sync().get("last_sync_date")).isNull();
		assertThat(rare(key).get("remote_request_status")).isEqualTo("To Do");
	}
}
