/*
 * Carries license data as a mutable bean: a user cap, an expiry date, per-plugin flags keyed by
 * string and an overall validity flag, set by the four-argument constructor or setters and read
 * through getters, with no checks on any value.
 */
package privatra.org.bravibex.tm.plugin.licensevalidator.dto;

import java.util.Date;
import java.util.Map;

public class LicenseInfo {


    private int maxUsers;
    private Date expirationDate;
    private Map<String, Boolean> licensePlugins;
    private boolean isValidLicense;

    /**
     * Leaves maxUsers at 0, the date and map null and the validity flag false until setters run.
     */
    public LicenseInfo() {
    };

    public LicenseInfo(int maxUsers, Date expirationDate, Map<String, Boolean> licensePlugins, boolean isValidLicense) {
        this.maxUsers = maxUsers;
        this.expirationDate = expirationDate;
        this.licensePlugins = licensePlugins;
        this.isValidLicense = isValidLicense;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Map<String, Boolean> getLicensePlugins() {
        return licensePlugins;
    }

    /**
     * The map is kept by reference, so later changes by the caller show through getLicensePlugins.
     */
    public void setLicensePlugins(Map<String, Boolean> licensePlugins) {
        this.licensePlugins = licensePlugins;
    }

    public boolean isValidLicense() {
        return isValidLicense;
    }

    public void setValidLicense(boolean validLicense) {
        isValidLicense = validLicense;
    }
}
