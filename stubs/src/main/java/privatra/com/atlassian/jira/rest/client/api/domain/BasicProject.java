// Stand-in for Jira's Java REST client: the key, id, name and URI of a project.
package privatra.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class BasicProject {

    private final URI self;
    private final String key;
    private final Long id;
    private final String name;

    public BasicProject(URI self, String key, Long id, String name) {
        this.self = self;
        this.key = key;
        this.id = id;
        this.name = name;
    }

    public URI getSelf() {
        return self;
    }

    public String getKey() {
        return key;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
