package org.bravibex.tm.plugin.workflow.automjira;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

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
		jdbc.update("update bug_tracker set url = ? where id in (1, 2)", "http://localhost:" + JIRA.getPort());
	}
}
