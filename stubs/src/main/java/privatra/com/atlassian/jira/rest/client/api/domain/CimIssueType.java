// Stand-in for Jira's Java REST client: an issue type of the create-meta answer, with its fields.
package privatra.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;
import java.util.Map;

public class CimIssueType extends IssueType {

    private final Map<String, CimFieldInfo> fields;

    public CimIssueType(URI self, Long id, String name, boolean isSubtask, String description, URI iconUri,
            Map<String, CimFieldInfo> fields) {
        super(self, id, name, isSubtask, description, iconUri);
        this.fields = fields;
    }

    /** Field id to field; empty unless the fields were expanded. */
    public Map<String, CimFieldInfo> getFields() {
        return fields;
    }
}
