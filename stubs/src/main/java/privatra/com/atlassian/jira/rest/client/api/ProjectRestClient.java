// Stand-in for Jira's Java REST client: project calls.
package privatra.com.atlassian.jira.rest.client.api;

import privatra.com.atlassian.jira.rest.client.api.domain.BasicProject;
import privatra.com.atlassian.jira.rest.client.api.domain.Project;
import privatra.com.atlassian.util.concurrent.Promise;

/**
 * The library also has a getProject overload taking the project URI.
 */
public interface ProjectRestClient {

    Promise<Iterable<BasicProject>> getAllProjects();

    Promise<Project> getProject(String key);
}
