/*
 * Calls ValidationService directly on licences built in memory, then reads back through
 * ConfigurationService what the service recorded in the host's settings. The restore method runs
 * after each test and removes the two setting keys and every user above id 900 with its project
 * links, so no test sees another's data. The jdbc template and the sample data come from
 * PluginTestBase.
 */
package privatra.org.bravibex.tm.plugin.licensevalidator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.ValidationStatus.*;

import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.License;
import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.LicenseText;
import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.ValidationStatus;
import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import privatra.org.bravibex.tm.plugin.licensevalidator.service.ValidationService;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.bravibex.tm.plugin.workflow.automjira.PluginTestBase;
import org.bravibex.tm.service.configuration.ConfigurationService;

/** The licence rules on licences made here (none goes through validateLicense), recorded in the host's settings. */
class ValidationServiceImplTest extends PluginTestBase {

    /**
     * These are the setting keys under which the service records the days left before expiry and
     * the excess of active users.
     */
    private static final String PLUGIN = "workflow-automjira", DAYS = "plugin.license.expiration", EXCESS = "activated.user.excess";

    @Inject
    private ValidationService service;
    @Inject
    private ConfigurationService conf;

    @AfterEach
    void restore() {
        jdbc.update("delete from configuration_entry where config_key in (?, ?)", DAYS, EXCESS);
        // The link rows are deleted before the users, so no link is left pointing at a deleted
        // user.
        jdbc.update("delete from core_user_projects where user_id > ?", 900);
        jdbc.update("delete from core_user where id > ?", 900);
    }

    @Test
    void thePluginMustBeGrantedAfterTheExpiryIsRecorded() throws Exception {
        // The expiry is recorded before the feature check. This call throws, yet the next line
        // reads "10".
        refused(licence(LICENSE_VALID, 10, PLUGIN, "false"), "does not grant access to this plugin: " + PLUGIN);
        assertThat(conf.findConfiguration(DAYS)).isEqualTo("10");
        refused(licence(LICENSE_VALID, 10, "other", "true"), "does not grant access");
        refused(licence(LICENSE_INVALID, 10, PLUGIN, "true"), "not valid");
        service.validateLicenseForPlugin(licence(LICENSE_VALID, 10, PLUGIN, "true"), PLUGIN);
        // An expired status with -10 days is still accepted, and it overwrites the recorded value
        // with "-10".
        service.validateLicenseForPlugin(licence(LICENSE_EXPIRED, -10, PLUGIN, "true"), PLUGIN);
        assertThat(conf.findConfiguration(DAYS)).isEqualTo("-10");
    }

    @Test
    void theDaysLeftAreStoredUpTo60AndTheOverdueAcceptedDownToMinus61() throws Exception {
        // A value of 60 is stored, but 61 leaves the setting empty even after "60" was stored. On
        // the overdue side, -61 passes and -62 throws, although "-62" is recorded first.
        assertThat(daysLeft(60)).isEqualTo("60");
        assertThat(daysLeft(61)).isEmpty();
        assertThat(daysLeft(1)).isEqualTo("1");
        assertThat(daysLeft(-61)).isEqualTo("-61");
        assertThatThrownBy(() -> daysLeft(-62)).isInstanceOf(LicenseSecurityException.class);
        assertThat(conf.findConfiguration(DAYS)).isEqualTo("-62");
    }

    @Test
    void activeUsersOverTheLicensedCountAreRecordedAndPast120PercentForbidCreation() {
        // the sample data's 2 active users with a project, and 10 more
        for (int id = 901; id <= 910; id++) {
            jdbc.update("insert into core_user (id, login, active) values (?, ?, ?)", id, "user" + id, true);
            jdbc.update("insert into core_user_projects (user_id, projects_id) values (?, ?)", id, 1);
        }
        // There are 12 active users with a project. With a limit of 10, the value is "12-10-true",
        // since 12 is within 120% of 10. With 9, 12 exceeds 10.8, so the flag turns false. With 12
        // there is no excess and nothing is recorded.
        assertThat(excess("10")).isEqualTo("12-10-true");
        assertThat(excess("9")).isEqualTo("12-9-false");
        assertThat(excess("12")).isEmpty();
    }

    /**
     * The generation time is 100 days ago and the validity is 100 + daysLeft, so the expiry falls
     * daysLeft days from now. For example, -10 gives 90 days of validity, which means it expired
     * 10 days ago.
     */
    private static License licence(ValidationStatus status, int daysLeft, String feature, String value) {
        LicenseText text = new LicenseText();
        // the expiry date is the generation time plus the validity in days
        text.setLicenseGenerationDateTime(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(100));
        text.setLicenseValidityPeriod(100 + daysLeft);
        text.setCustomSignedFeature(feature, value);
        // The empty braces make an anonymous subclass of License. The status is handed in, so each
        // case picks it directly.
        return new License(text, null, status) {};
    }

    private void refused(License licence, String message) {
        assertThatThrownBy(() -> service.validateLicenseForPlugin(licence, PLUGIN))
                .isInstanceOf(LicenseSecurityException.class).hasMessageContaining(message);
    }

    private String daysLeft(int days) throws LicenseSecurityException {
        // The expiry date is daysLeft days from today. When the check throws, the return below is
        // never reached, so such a case reads the setting in the test itself.
        service.checkExpirationDate(LocalDate.now().plusDays(days));
        return conf.findConfiguration(DAYS);
    }

    private String excess(String maxUsers) {
        // The limit travels as the licence's max-users signed feature, inside an otherwise valid
        // licence.
        service.checkTotalActivatedUsers(licence(LICENSE_VALID, 10, "max-users", maxUsers));
        return conf.findConfiguration(EXCESS);
    }
}
