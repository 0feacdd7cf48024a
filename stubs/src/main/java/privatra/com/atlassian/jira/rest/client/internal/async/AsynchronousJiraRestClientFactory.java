// Stand-in for Jira's Java REST client: makes the client of one Jira server.
package privatra.com.atlassian.jira.rest.client.internal.async;

import java.net.URI;

import privatra.com.atlassian.jira.rest.client.api.AuthenticationHandler;
import privatra.com.atlassian.jira.rest.client.api.JiraRestClient;

public class AsynchronousJiraRestClientFactory {

    public JiraRestClient create(URI serverUri, AuthenticationHandler authenticationHandler) {
        return new AsynchronousJiraRestClient(serverUri, authenticationHandler);
    }
}
