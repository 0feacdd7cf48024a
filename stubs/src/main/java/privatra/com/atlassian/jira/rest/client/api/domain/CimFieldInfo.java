// Stand-in for Jira's Java REST client: a field of the create-meta answer.
package privatra.com.atlassian.jira.rest.client.api.domain;

public class CimFieldInfo {

    private final String id;
    private final boolean required;
    private final String name;
    private final FieldSchema schema;
    private final Iterable<Object> allowedValues;

    public CimFieldInfo(String id, boolean required, String name, FieldSchema schema, Iterable<Object> allowedValues) {
        this.id = id;
        this.required = required;
        this.name = name;
        this.schema = schema;
        this.allowedValues = allowedValues;
    }

    public String getId() {
        return id;
    }

    public boolean isRequired() {
        return required;
    }

    public String getName() {
        return name;
    }

    public FieldSchema getSchema() {
        return schema;
    }

    /** The allowed values as jettison JSONObjects, or null when Jira gives none. */
    public Iterable<Object> getAllowedValues() {
        return allowedValues;
    }
}
