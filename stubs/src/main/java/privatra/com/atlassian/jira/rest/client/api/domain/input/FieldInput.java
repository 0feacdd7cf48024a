// Stand-in for Jira's Java REST client: the value of one field of an issue input.
package privatra.com.atlassian.jira.rest.client.api.domain.input;

public class FieldInput {

    private final String id;
    private final Object value;

    public FieldInput(String id, Object value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }
}
