/*
 * Contract for license checking: reading and decoding a license, checking its plugin grant, expiry
 * and active-user count, and stopping the application. validateLicenseForPlugin and
 * checkExpirationDate declare LicenseSecurityException for a failed check.
 */
package privatra.org.bravibex.tm.plugin.licensevalidator.service;

import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.License;
import privatra.org.bravibex.tm.plugin.licensevalidator.com.license4j.exceptions.LicenseSecurityException;

import java.time.LocalDate;

public interface ValidationService {
    License validateLicense(String encodedLicense);

    String readLicenseFile(String path);

    void validateLicenseForPlugin(License license, String plugin) throws LicenseSecurityException;

    void checkExpirationDate(LocalDate expirationDate) throws LicenseSecurityException;

    void checkTotalActivatedUsers(License license);

    void shutDownApp();
}
