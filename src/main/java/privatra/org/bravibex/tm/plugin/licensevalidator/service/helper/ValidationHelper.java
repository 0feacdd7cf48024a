/*
 * Reads two signed custom features from a decoded license: the max-users count and a per-plugin
 * true/false grant. The constructor is private, so the one shared instance is reached through
 * INSTANCE.
 */
package privatra.org.bravibex.tm.plugin.licensevalidator.service.helper;

import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.License;
import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.exceptions.LicenseSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationHelper.class);
    public static final ValidationHelper INSTANCE = new ValidationHelper();
    private static final String MAX_USERS = "max-users";

    private ValidationHelper() {
    }

    /**
     * Returns the signed max-users feature as an int, or 0 when the feature is absent; a
     * non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    public int getMaxAllowedUsersInLicense(License license) {
        int maxAllowedUsersInLicense;
        String max = license.getLicenseText().getCustomSignedFeature(MAX_USERS);
        if (max == null) {
            LOGGER.warn("Number of authorized users is not indicated in your license file, please contact support.");
            maxAllowedUsersInLicense = 0;
        } else {
            maxAllowedUsersInLicense = Integer.parseInt(max);
        }
        return maxAllowedUsersInLicense;
    }

    /**
     * The plugin name is itself the feature key; only a value equal to "true", ignoring case,
     * grants access, so a missing feature (treated as "false") or any other text throws.
     * logAllowed is unboxed, so it must not be null.
     */
    public void isCurrentPluginAllowed(License license, String plugin, Boolean logAllowed) throws LicenseSecurityException {
        if(logAllowed) {
            LOGGER.debug("check if license valid for {} ...", plugin);
        }
        String isAllowed = license.getLicenseText().getCustomSignedFeature(plugin);
        if (isAllowed == null) {
            LOGGER.warn("{} is not indicated in your license file, please contact support.", plugin);
            isAllowed = "false";
        }
        if (!Boolean.valueOf(isAllowed)) {
            throw new LicenseSecurityException("Current license does not grant access to this plugin: " + plugin);
        }
    }
}
