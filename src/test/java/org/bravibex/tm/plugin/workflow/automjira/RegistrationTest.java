/*
 * Checks that the injected automation workflow is the Jira one and that its configuration path is
 * the plugin's project path followed by the entity id, so 42 gives
 * plugin/waj/configuration/project/42.
 */
package org.bravibex.tm.plugin.workflow.automjira;

import static org.assertj.core.api.Assertions.assertThat;

import javax.inject.Inject;

import org.junit.jupiter.api.Test;
import org.bravibex.tm.api.automation.workflow.AutomationWorkflow;
import org.bravibex.tm.api.plugin.EntityReference;

class RegistrationTest extends PluginTestBase {

	@Inject
	private AutomationWorkflow workflow;

	@Test
	void theJiraWorkflowIsRegisteredWithItsConfigurationPath() {
		assertThat(workflow.getWorkflowName()).isEqualTo("Jira");
		assertThat(workflow.getConfigurationPath(new EntityReference(42L))).isEqualTo("plugin/waj/configuration/project/42");
	}
}
