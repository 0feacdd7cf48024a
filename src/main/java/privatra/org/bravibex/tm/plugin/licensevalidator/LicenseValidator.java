/*
 * Validates a plugin's licence in three stages. It reads the encoded licence from a fixed file
 * under the configured plugins directory, then decodes and validates it, then checks that it
 * covers the named plugin and the number of activated users. A stage that fails logs an error and
 * asks ValidationService to shut the application down. The plugins path is injected by Spring, so
 * validate relies on the bean having been built by the container.
 */
package privatra.org.bravibex.tm.plugin.licensevalidator;

import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.License;
import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import privatra.org.bravibex.tm.plugin.licensevalidator.service.ValidationService;

import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * Checks the licence file found under the plugins path for a plugin; any failure shuts the
 * application down.
 */
public class LicenseValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseValidator.class);
    /**
     * Resolved against pluginsPath by Paths.get, so a plugins path of /opt/plugins gives
     * /opt/plugins/license/squash-tm.lic.
     */
    private static final String LICENSE_FILE = "license/squash-tm.lic";

    private final ValidationService validationService;

    /**
     * Spring fills this from the squash.path.plugins-path property after the constructor has run,
     * so it is still null inside the constructor.
     */
    @Value("${squash.path.plugins-path}")
    private String pluginsPath;

    public LicenseValidator(ValidationService validationService) {
        this.validationService = validationService;
    }

    public void validate(String plugin) {
        String encodedLicense = validationService.readLicenseFile(Paths.get(pluginsPath, LICENSE_FILE).toString());
        if (encodedLicense == null) {
            LOGGER.error("No license file found for {}.", plugin);
            validationService.shutDownApp();
        }
        License license = validationService.validateLicense(encodedLicense);
        if (license == null) {
            LOGGER.error("The license of {} could not be validated.", plugin);
            validationService.shutDownApp();
        }
        try {
            // Both checks refuse by throwing LicenseSecurityException, which the catch turns into
            // a logged message and a shutdown; the user count is checked only after the plugin
            // check passes.
            validationService.validateLicenseForPlugin(license, plugin);
            validationService.checkTotalActivatedUsers(license);
        } catch (LicenseSecurityException e) {
            LOGGER.error(e.getMessage());
            validationService.shutDownApp();
        }
    }
}
