// Stand-in for Jira's Java REST client: a field value sent as a JSON object.
package privatra.com.atlassian.jira.rest.client.api.domain.input;

import java.util.Map;

public class ComplexIssueInputFieldValue {

    private final Map<String, Object> valuesMap;

    public ComplexIssueInputFieldValue(Map<String, Object> valuesMap) {
        this.valuesMap = valuesMap;
    }

    public Map<String, Object> getValuesMap() {
        return valuesMap;
    }
}
