// Stand-in for Jira's Java REST client: a project of the create-meta answer.
package privatra.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class CimProject extends BasicProject {

    private final Iterable<CimIssueType> issueTypes;

    public CimProject(URI self, String key, Long id, String name, Iterable<CimIssueType> issueTypes) {
        super(self, key, id, name);
        this.issueTypes = issueTypes;
    }

    public Iterable<CimIssueType> getIssueTypes() {
        return issueTypes;
    }
}
