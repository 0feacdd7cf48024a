package org.bravibex.tm.plugin.workflow.automjira;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Paths;
import java.util.Base64;

import javax.inject.Inject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringExtension;
import org.springframework.test.context.web.WebAppConfiguration;
import org.bravibex.tm.HostApplication;

import stub.jira.server.JiraServerStub;

/**
 * The host stand-in's context, built by the test framework rather than SpringApplication, so no
 * ApplicationReadyEvent is published: the tests run behind the licence check. The sample data's
 * Jira servers point at a Jira stand-in on a free port, seeded with the seed that ships.
 */
@ExtendWith(SpringExtension.class)
@WebAppConfiguration
@ContextConfiguration(classes = HostApplication.class)
@TestPropertySource("classpath:application.properties")
public abstract class PluginTestBase {

	protected static final JiraServerStub JIRA = startJira();

	@Inject
	protected JdbcTemplate jdbc;

	private static JiraServerStub startJira() {
		try {
			return JiraServerStub.start(0, Paths.get("../stubs/jira-seed.json"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@BeforeEach
	void pointServersAtJira() {
		jdbc.update("update bug_tracker set url = ? where id in (1, 2)", jiraUrl());
	}

	protected static String jiraUrl() {
		return "http://localhost:" + JIRA.getPort();
	}

	/** A request on the issues of the Jira stand-in, as a person would send it; the answer's body. */
	protected static String jira(String method, String path, String json) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(jiraUrl() + "/rest/api/2/issue" + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("jira-admin:jira-secret".getBytes()))
				.header("Content-Type", "application/json")
				.method(method, json == null ? BodyPublishers.noBody() : BodyPublishers.ofString(json)).build();
		return HttpClient.newHttpClient().send(request, BodyHandlers.ofString()).body();
	}
}
