// Stand-in for the host application: its message source (host keys plus the plug-in's bundle).
package org.bravibex.tm.web.i18n;

import java.util.Locale;

import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Component;

@Component
public class InternationalizationHelper extends ResourceBundleMessageSource {
    public InternationalizationHelper() {
        setDefaultEncoding("UTF-8");
        setBasenames("host-messages", "META-INF/messages/workflow-automjira/messages");
    }

    public String internationalize(String key, Locale locale) {
        return getMessage(key, null, locale);
    }
}
