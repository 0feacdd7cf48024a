// Stand-in for Jira's Java REST client: a Jira user.
package privatra.com.atlassian.jira.rest.client.api.domain;

public class User {

    private final String displayName;

    public User(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
