// Stand-in for Jira's Java REST client: adds credentials to every request.
package privatra.com.atlassian.jira.rest.client.api;

import privatra.com.atlassian.httpclient.api.Request;

public interface AuthenticationHandler {

    void configure(Request.Builder builder);
}
