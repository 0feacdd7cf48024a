/*
 * Runs license checks using a license file, a public key bundled as a classpath resource, and the
 * application's configuration and user services. readLicenseFile yields the encoded text,
 * validateLicense decodes it into a License, and that License feeds validateLicenseForPlugin
 * (status, expiry grace period, plugin grant) and checkTotalActivatedUsers. Outcomes are kept in
 * two configuration keys, plugin.license.expiration and activated.user.excess, which are created,
 * updated or blanked to an empty string. Each method rereads the squash.validator.log.activate
 * property to decide whether to emit its debug logs.
 */
package privatra.org.bravibex.tm.plugin.licensevalidator.service.impl;

import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.License;
import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.LicenseValidator;
import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.util.FileUtils;
import privatra.org.bravibex.tm.plugin.licensevalidator.exception.SquashLicenseValidatorException;
import privatra.org.bravibex.tm.plugin.licensevalidator.service.ValidationService;
import privatra.org.bravibex.tm.plugin.licensevalidator.service.helper.DateHelper;
import privatra.org.bravibex.tm.plugin.licensevalidator.service.helper.ValidationHelper;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.bravibex.tm.service.configuration.ConfigurationService;
import org.bravibex.tm.service.user.UserManagerService;

public class ValidationServiceImpl implements ValidationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationServiceImpl.class);
    private static final String PUBLIC_KEY = "/privatra/org/bravibex/tm/plugin/licensevalidator/squash-tm.pub";
    private static final String PRODUCT_ID = "Squash-TM";
    @Value("${squash.path.plugins-path}")
    private String pluginsPath;
    private ApplicationContext appCtx;
    private UserManagerService userManager;
    private ConfigurationService confService;
    private DateHelper dateHelper = DateHelper.INSTANCE;
    private ValidationHelper validationHelper = ValidationHelper.INSTANCE;
    @Inject
    private Environment environment;

    /**
     * Reads the bundled public key and passes it with the encoded text, the product id and the
     * current date to LicenseValidator.validate, returning its License unchanged. When the key
     * resource is missing or unreadable the error is logged and null is returned, so callers must
     * check for null before using the result.
     */
    @Override
    public License validateLicense(String encodedLicense) {
        String publicKey = null;
        // Boolean.valueOf yields false for a missing property, so debug logging stays off unless
        // the property is set to true.
        Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));
        try {
            if (isLogUsed) {
                LOGGER.debug("Retrieving public key");
            }
            publicKey = readPublicKeyFromResources();
        } catch (IOException e) {
            LOGGER.error("Error occurs while reading Squash public key.", e);

            return null;
        }

        return LicenseValidator.validate(encodedLicense, publicKey, PRODUCT_ID, null, null, this.dateHelper.getCurrentDate(), null);
    }

    /**
     * Returns the file's text, or null when the file does not exist (logged only at debug when
     * enabled) or cannot be read (logged as an error).
     */
    @Override
    public String readLicenseFile(String path) {
        String encodedLicense = null;
        Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));
        try {
            if (isLogUsed) {
                LOGGER.debug("Retrieving for license file in {}", path);
            }
            encodedLicense =  FileUtils.readFile(path);
        } catch (FileNotFoundException e) {
            if (isLogUsed) {
                LOGGER.debug("No license file found on path {}", path);
            }
        } catch (IOException e) {
            LOGGER.error("Error occurs while reading Squash license file.", e);
        }

        return encodedLicense;
    }

    /**
     * The status and expiry check runs before the plugin lookup, so an unusable license is refused
     * before any feature is read; either failure surfaces as LicenseSecurityException.
     */
    @Override
    public void validateLicenseForPlugin(License license, String plugin) throws LicenseSecurityException {
        Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));
        isLicenseValid(license);
        this.validationHelper.isCurrentPluginAllowed(license, plugin, isLogUsed);
        if(isLogUsed) {
            LOGGER.debug("Validation process complete, {} is included in the license plan", plugin);
        }
    }

    /**
     * Counts days from today to the expiry date and stores that count while it is 60 or fewer,
     * clearing the stored value when more remain. For example 30 stores 30, 90 clears it, -10
     * stores -10 and passes, and -62 stores -62 then throws. Zero counts as expired, so a license
     * ending today takes the else branch.
     */
    @Override
    public void checkExpirationDate(LocalDate expirationDate) throws LicenseSecurityException {
        Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));
        long remaining_days = this.dateHelper.getCurrentLocalDate().until(expirationDate, ChronoUnit.DAYS);
        if (remaining_days > 0) {
            if (remaining_days < 61) {
                this.createOrUpdateRemainingDays(remaining_days);
            } else {
                this.resetRemainingDays();
            }
            if (isLogUsed) {
                LOGGER.debug("License expires in {} days.", remaining_days);
            }
        } else {
            if (isLogUsed) {
                LOGGER.debug("License has expired for {} days.", Math.abs(remaining_days));
            }
            // The negative count is stored before the grace check, so it is persisted even when
            // the call then throws.
            this.createOrUpdateRemainingDays(remaining_days);
            if (remaining_days < -61) {
                throw new LicenseSecurityException("License has expired more than two months.");
            }
        }
    }

    /**
     * Compares active users against the signed max-users value with a rounded 20% tolerance. With
     * a limit of 10 the tolerance is round(12.0) = 12: 13 users records 13-10-false, 11 users
     * records 11-10-true, and 10 or fewer blanks the stored value. A missing max-users feature
     * gives a limit of 0, so any active user lands beyond the tolerance.
     */
    @Override
    public void checkTotalActivatedUsers(License license) {
        int maxAllowed = this.validationHelper.getMaxAllowedUsersInLicense(license);
        int userCount = this.userManager.countAllActiveUsersAssignedToAtLeastOneProject();
        // beyond a 20% margin over the licensed count, user creation is no longer allowed
        if (userCount > Math.round(maxAllowed * 1.2)) {
            LOGGER.warn("Current license indicates the number of maximum activated users allowed is {}, but there are {} activated users in database",
                    maxAllowed, userCount);
            this.createOrUpdateUserExcessInDatabase(userCount, maxAllowed, false);
        } else if (userCount > maxAllowed) {
            LOGGER.warn("Current license indicates the number of maximum activated users allowed is {}, but there are {} activated users in database",
                maxAllowed, userCount);
            this.createOrUpdateUserExcessInDatabase(userCount, maxAllowed, true);
        } else {
            this.resetUserExcessInDatabase();
        }
    }

    /**
     * Closes the Spring context when one was injected, then always throws
     * SquashLicenseValidatorException, so this method never returns normally.
     */
    @Override
    public void shutDownApp() {
        if (appCtx != null) {
            ((ConfigurableApplicationContext) appCtx).close();
        }

        throw new SquashLicenseValidatorException("The license validation for Squash TM has failed, shutting down...");
    }

    /**
     * Loads the key as UTF-8 and strips every line break so it reaches the validator as a single
     * line. A missing resource raises FileNotFoundException, which validateLicense handles like
     * any IOException.
     */
    private String readPublicKeyFromResources() throws IOException {
        Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));
        URL url = getClass().getResource(PUBLIC_KEY);
        if (url == null) {
            throw new FileNotFoundException(PUBLIC_KEY);
        }
        if (isLogUsed) {
            LOGGER.debug("Begin to retrieving file from {} ...", url.getPath());
        }
        String result = Resources.toString(url, Charsets.UTF_8);
        return result.replace("\n", "").replace("\r", "");
    }

    /**
     * A valid license goes on to the expiry check, and so does an expired one, which is therefore
     * still accepted within checkExpirationDate's grace period and rejected only after it. An
     * invalid status or any other status throws LicenseSecurityException.
     */
    private void isLicenseValid(License license) throws LicenseSecurityException {
        Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));
        switch (license.getValidationStatus()) {
            case LICENSE_VALID:
                // The date is formatted only when debug output would actually be written, so no
                // SimpleDateFormat is built otherwise.
                if (isLogUsed && LOGGER.isDebugEnabled()) {
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    LOGGER.debug("License is valid till {}", df.format(license.getLicenseText().getLicenseExpireDate()));
                }
                this.checkExpirationDate(this.dateHelper.convertDateToLocalDate(license.getLicenseText().getLicenseExpireDate()));
                break;
            case LICENSE_INVALID:
                throw new LicenseSecurityException("License file is not valid.");
            case LICENSE_EXPIRED:
                LocalDate expiredDate = this.dateHelper.convertDateToLocalDate(license.getLicenseText().getLicenseExpireDate());
                LOGGER.info("License has expired since {}", expiredDate);
                this.checkExpirationDate(expiredDate);
                break;
            default:
                throw new LicenseSecurityException("Errors occurs when validating the license file.");
        }
    }

    /**
     * Creates the key when findConfiguration returns null, and otherwise writes only when the
     * stored value is empty or differs, so an unchanged count causes no write. A stored value that
     * is not a number makes Long.valueOf throw NumberFormatException.
     */
    private void createOrUpdateRemainingDays(long remainingDays) {
        Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));
        String remainingDaysParamValue = this.confService.findConfiguration("plugin.license.expiration");

        if (remainingDaysParamValue != null) {
            // The isEmpty test must come first: the short-circuit OR then skips Long.valueOf,
            // which would throw on an empty string.
            if (remainingDaysParamValue.isEmpty() || !Long.valueOf(remainingDaysParamValue).equals(remainingDays)) {
                if (isLogUsed) {
                    LOGGER.debug("Update remaining days : {}", remainingDays);
                }
                this.confService.updateConfiguration("plugin.license.expiration", String.valueOf(remainingDays));
            }
        } else {
            if (isLogUsed) {
                LOGGER.debug("Create remaining days : {}", remainingDays);
            }
            this.confService.createNewConfiguration("plugin.license.expiration", String.valueOf(remainingDays));
        }
    }

    /**
     * Blanks the stored remaining-day count to an empty string rather than removing the key,
     * writing only when a non-empty value is present.
     */
    private void resetRemainingDays() {
        Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));
        String remainingDaysParamValue = this.confService.findConfiguration("plugin.license.expiration");

        if (remainingDaysParamValue != null && !remainingDaysParamValue.isEmpty()) {
            if (isLogUsed) {
                LOGGER.debug("Reset of {} parameter value in database", "plugin.license.expiration");
            }
            this.confService.updateConfiguration("plugin.license.expiration", "");
        }
    }

    /**
     * Stores the excess as current-max-flag, for example 13-10-false, where the flag tells whether
     * user creation is still allowed. The key is created when absent and otherwise rewritten only
     * when the text differs.
     */
    private void createOrUpdateUserExcessInDatabase(int currentActiveUsersNumber, int maxAllowed, boolean userCreationAllowed) {
        Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));
        String maxUsersConfigParamValue = this.confService.findConfiguration("activated.user.excess");
        String newConfigurationParamValue = String.format("%s-%s-%s", String.valueOf(currentActiveUsersNumber),
                String.valueOf(maxAllowed), Boolean.valueOf(userCreationAllowed));

        if (maxUsersConfigParamValue != null) {
            if (!newConfigurationParamValue.equals(maxUsersConfigParamValue)) {
                if (isLogUsed) {
                    LOGGER.debug("Update max users excess : {}", currentActiveUsersNumber);
                }
                this.confService.updateConfiguration("activated.user.excess", newConfigurationParamValue);
            }
        } else {
            if (isLogUsed) {
                LOGGER.debug("Create max users allowed : {}", currentActiveUsersNumber);
            }
            this.confService.createNewConfiguration("activated.user.excess", newConfigurationParamValue);
        }
    }

    /**
     * Blanks activated.user.excess to an empty string when it holds a value; an absent or already
     * empty key is left untouched.
     */
    private void resetUserExcessInDatabase() {
        Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));
        String maxUsersConfigParamValue = this.confService.findConfiguration("activated.user.excess");
        if (maxUsersConfigParamValue != null && !maxUsersConfigParamValue.isEmpty()) {
            if (isLogUsed) {
                LOGGER.debug("Reset of {} parameter value in database", "activated.user.excess");
            }
            this.confService.updateConfiguration("activated.user.excess", "");
        }
    }

    @Inject
    public void setAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    @Inject
    @Lazy
    public void setUserManager(UserManagerService userManager) {
        this.userManager = userManager;
    }

    @Inject
    @Lazy
    public void setConfService(ConfigurationService confService) {
        this.confService = confService;
    }
}
