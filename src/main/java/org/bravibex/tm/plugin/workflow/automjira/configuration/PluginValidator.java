package org.bravibex.tm.plugin.workflow.automjira.configuration;

import privatra.org.bravibex.tm.plugin.licensevalidator.LicenseValidator;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * This class is in charge of validating plugin's usages
 */
@Component("org.bravibex.tm.plugin.workflow.automjira.PluginValidator")
public class PluginValidator implements ApplicationListener<ApplicationReadyEvent> {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(PluginValidator.class);

	/** Name of the plugin */
	private static final String WORKFLOW_AUTOMJIRA = "workflow-automjira";

	/** Tools for license validation */
	@Inject
	@Named("org.bravibex.tm.plugin.workflow.automjira.LicenseValidator")
	private LicenseValidator validator;

	/** Contains properties of spring environment */
	@Inject
	private Environment environment;

	/**
	 * This method is called at startup by an event
	 */
	@Override
	public void onApplicationEvent(final ApplicationReadyEvent event) {
		// Boolean.valueOf gives false for an absent property and for any value other than "true"
		// in any letter case. The debug line therefore appears only when the property is
		// explicitly true.
		Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));

		if(isLogUsed) {
			LOGGER.debug("Plugin Validator has been enabled for plugin {}...",WORKFLOW_AUTOMJIRA);
		}

		// Runs once the application is ready, whether or not the log line is enabled.
		validator.validate(WORKFLOW_AUTOMJIRA);
	}
}
