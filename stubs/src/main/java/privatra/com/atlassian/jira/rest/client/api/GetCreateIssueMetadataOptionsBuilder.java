// Stand-in for Jira's Java REST client: builds the options of a create-meta request.
package privatra.com.atlassian.jira.rest.client.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetCreateIssueMetadataOptionsBuilder {

    private final List<String> projectKeys = new ArrayList<>();
    private final List<String> issueTypeNames = new ArrayList<>();
    private final List<Long> issueTypeIds = new ArrayList<>();
    private boolean expandFields;

    public GetCreateIssueMetadataOptionsBuilder withProjectKeys(String... keys) {
        projectKeys.addAll(Arrays.asList(keys));
        return this;
    }

    public GetCreateIssueMetadataOptionsBuilder withIssueTypeNames(String... names) {
        issueTypeNames.addAll(Arrays.asList(names));
        return this;
    }

    public GetCreateIssueMetadataOptionsBuilder withIssueTypeIds(Long... ids) {
        issueTypeIds.addAll(Arrays.asList(ids));
        return this;
    }

    /**
     * Sets a single flag here, while the library adds the projects.issuetypes.fields expand name.
     */
    public GetCreateIssueMetadataOptionsBuilder withExpandedIssueTypesFields() {
        expandFields = true;
        return this;
    }

    public GetCreateIssueMetadataOptions build() {
        return new GetCreateIssueMetadataOptions(new ArrayList<>(projectKeys), new ArrayList<>(issueTypeNames),
            new ArrayList<>(issueTypeIds), expandFields);
    }
}
