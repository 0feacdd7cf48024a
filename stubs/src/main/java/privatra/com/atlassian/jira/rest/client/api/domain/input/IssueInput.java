// Stand-in for Jira's Java REST client: the fields sent to create or edit an issue.
package privatra.com.atlassian.jira.rest.client.api.domain.input;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class IssueInput {

    private final Map<String, FieldInput> fields;

    public IssueInput(Map<String, FieldInput> fields) {
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public Map<String, FieldInput> getFields() {
        return fields;
    }
}
