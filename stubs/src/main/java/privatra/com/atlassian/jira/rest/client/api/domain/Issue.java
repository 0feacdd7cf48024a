// Stand-in for Jira's Java REST client: an issue with the fields the plug-in reads.
package privatra.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class Issue extends BasicIssue {

    private final String summary;
    private final String description;
    private final Status status;
    private final User assignee;

    public Issue(URI self, String key, Long id, String summary, String description, Status status, User assignee) {
        super(self, key, id);
        this.summary = summary;
        this.description = description;
        this.status = status;
        this.assignee = assignee;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public Status getStatus() {
        return status;
    }

    /** Null when unassigned. */
    public User getAssignee() {
        return assignee;
    }
}
