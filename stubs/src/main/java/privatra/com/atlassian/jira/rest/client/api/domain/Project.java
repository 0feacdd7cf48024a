// Stand-in for Jira's Java REST client: a project with its issue types.
package privatra.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

import privatra.com.atlassian.jira.rest.client.api.OptionalIterable;

public class Project extends BasicProject {

    private final OptionalIterable<IssueType> issueTypes;

    public Project(URI self, String key, Long id, String name, OptionalIterable<IssueType> issueTypes) {
        super(self, key, id, name);
        this.issueTypes = issueTypes;
    }

    public OptionalIterable<IssueType> getIssueTypes() {
        return issueTypes;
    }
}
