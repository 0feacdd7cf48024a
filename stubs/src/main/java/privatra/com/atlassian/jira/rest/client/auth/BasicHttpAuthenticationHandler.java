// Stand-in for Jira's Java REST client: HTTP Basic credentials on every request.
package privatra.com.atlassian.jira.rest.client.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import privatra.com.atlassian.httpclient.api.Request;
import privatra.com.atlassian.jira.rest.client.api.AuthenticationHandler;

public class BasicHttpAuthenticationHandler implements AuthenticationHandler {

    private final String username;
    private final String password;

    public BasicHttpAuthenticationHandler(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void configure(Request.Builder builder) {
        String token = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        builder.setHeader("Authorization", "Basic " + token);
    }
}
