// Stand-in for the host application: one of its own key/value settings.
package org.bravibex.tm.domain.configuration;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class ConfigurationEntry {
    @Id
    private String configKey;
    private String configValue;

    protected ConfigurationEntry() {
    }

    public ConfigurationEntry(String configKey, String configValue) {
        this.configKey = configKey;
        this.configValue = configValue;
    }

    public String getConfigValue() { return configValue; }
}
