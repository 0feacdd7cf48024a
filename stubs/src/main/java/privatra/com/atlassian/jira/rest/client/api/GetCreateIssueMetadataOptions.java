// Stand-in for Jira's Java REST client: filters and expansion of a create-meta request.
package privatra.com.atlassian.jira.rest.client.api;

import java.util.List;

/**
 * Unlike the library class, this stub has no project ids and keeps field expansion as one flag
 * instead of a list of expand names.
 */
public final class GetCreateIssueMetadataOptions {

    public final List<String> projectKeys;
    public final List<String> issueTypeNames;
    public final List<Long> issueTypeIds;
    public final boolean expandFields;

    public GetCreateIssueMetadataOptions(List<String> projectKeys, List<String> issueTypeNames, List<Long> issueTypeIds,
            boolean expandFields) {
        this.projectKeys = projectKeys;
        this.issueTypeNames = issueTypeNames;
        this.issueTypeIds = issueTypeIds;
        this.expandFields = expandFields;
    }
}
