// Stand-in for Jira's Java REST client: builds an issue input field by field.
package privatra.com.atlassian.jira.rest.client.api.domain.input;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class IssueInputBuilder {

    private final Map<String, FieldInput> fields = new LinkedHashMap<>();

    public IssueInputBuilder() {
    }

    public IssueInputBuilder(String projectKey, Long issueTypeId) {
        setFieldValue("project", complex("key", projectKey));
        setFieldValue("issuetype", complex("id", String.valueOf(issueTypeId)));
    }

    public IssueInputBuilder setSummary(String summary) {
        return setFieldValue("summary", summary);
    }

    public IssueInputBuilder setDescription(String description) {
        return setFieldValue("description", description);
    }

    /** Sets the due date as a date ("yyyy-MM-dd"). */
    public IssueInputBuilder setDueDate(DateTime date) {
        return setFieldValue("duedate", date == null ? null : DateTimeFormat.forPattern("yyyy-MM-dd").print(date));
    }

    public IssueInputBuilder setFixVersionsNames(Iterable<String> names) {
        List<ComplexIssueInputFieldValue> versions = new ArrayList<>();
        names.forEach(name -> versions.add(complex("name", name)));
        return setFieldValue("fixVersions", versions);
    }

    public IssueInputBuilder setPriorityId(Long id) {
        return setFieldValue("priority", complex("id", String.valueOf(id)));
    }

    /**
     * This stub stores the value exactly as given, whereas the library's builder first runs it
     * through its value transformers, which convert supported types such as numbers, enums and
     * projects and throw on unsupported ones.
     */
    public IssueInputBuilder setFieldValue(String id, Object value) {
        return setFieldInput(new FieldInput(id, value));
    }

    public IssueInputBuilder setFieldInput(FieldInput fieldInput) {
        fields.put(fieldInput.getId(), fieldInput);
        return this;
    }

    public IssueInput build() {
        return new IssueInput(fields);
    }

    private static ComplexIssueInputFieldValue complex(String key, Object value) {
        return new ComplexIssueInputFieldValue(Collections.singletonMap(key, value));
    }
}
