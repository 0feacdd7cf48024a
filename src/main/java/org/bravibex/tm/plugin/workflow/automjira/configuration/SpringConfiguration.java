/*
 * Declares the plugin's Spring beans. It scans the plugin package for components, builds the Jira
 * workflow plugin with its message source and display settings, and creates a license validator
 * over a validation service bean of its own.
 */
package org.bravibex.tm.plugin.workflow.automjira.configuration;

import privatra.org.bravibex.tm.plugin.licensevalidator.LicenseValidator;
import privatra.org.bravibex.tm.plugin.licensevalidator.service.ValidationService;
import privatra.org.bravibex.tm.plugin.licensevalidator.service.impl.ValidationServiceImpl;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.bravibex.tm.api.plugin.PluginType;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

/**
 * Root entry point for the spring configuration of this plugin.
 */
@Configuration(value = "squash.tm.plugin.automjira.conf")
@ComponentScan(basePackages = { "org.bravibex.tm.plugin.workflow.automjira" })
public class SpringConfiguration {
  @Inject
  private InternationalizationHelper langHelper;

  /**
   * Creates and register the Jira automation workflow as a bean.
   */
  @Bean(name = "henix.plugin.workflow.automjira")
  public JiraAutomationWorkflowPlugin jiraAutomationWorkflow() {
    JiraAutomationWorkflowPlugin plugin = new JiraAutomationWorkflowPlugin();
    // The name and type keys set next are resolved through this message source, so it must be the
    // injected helper.
    plugin.setMessageSource(langHelper);
    plugin.setNameKey(JiraAutomationWorkflowPlugin.NAME_KEY);
    plugin.setTypeKey(JiraAutomationWorkflowPlugin.TYPE_KEY);
    plugin.setPluginType(PluginType.AUTOMATION);
    // Shows the plugin in the test case workspace, the same workspace whose configuration
    // JiraAutomationWorkflowPlugin.validate reads.
    plugin.setDisplayWorkspace(WorkspaceType.TEST_CASE_WORKSPACE);
    return plugin;

  }

  // The bean name is specific to this plugin, so the qualifier below picks this instance.
  @Bean(name = "org.bravibex.tm.plugin.workflow.automjira.ValidationService")
  public ValidationService validationService() {
    return new ValidationServiceImpl();
  }

  @Bean(name = "org.bravibex.tm.plugin.workflow.automjira.LicenseValidator")
  public LicenseValidator licenseValidator(
      @Named("org.bravibex.tm.plugin.workflow.automjira.ValidationService") ValidationService service) {
    // PluginValidator injects this validator by the same bean name and runs it once the
    // application is ready.
    return new LicenseValidator(service);
  }



}
