// Stand-in for Jira's Java REST client: the REST calls, sent over HTTP to <server>/rest/api/2/.
package privatra.com.atlassian.jira.rest.client.internal.async;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import privatra.com.atlassian.httpclient.api.Request;
import privatra.com.atlassian.jira.rest.client.api.AuthenticationHandler;
import privatra.com.atlassian.jira.rest.client.api.GetCreateIssueMetadataOptions;
import privatra.com.atlassian.jira.rest.client.api.IssueRestClient;
import privatra.com.atlassian.jira.rest.client.api.JiraRestClient;
import privatra.com.atlassian.jira.rest.client.api.MetadataRestClient;
import privatra.com.atlassian.jira.rest.client.api.ProjectRestClient;
import privatra.com.atlassian.jira.rest.client.api.RestClientException;
import privatra.com.atlassian.jira.rest.client.api.SearchRestClient;
import privatra.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import privatra.com.atlassian.jira.rest.client.api.domain.BasicProject;
import privatra.com.atlassian.jira.rest.client.api.domain.CimProject;
import privatra.com.atlassian.jira.rest.client.api.domain.Issue;
import privatra.com.atlassian.jira.rest.client.api.domain.Project;
import privatra.com.atlassian.jira.rest.client.api.domain.SearchResult;
import privatra.com.atlassian.jira.rest.client.api.domain.Status;
import privatra.com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import privatra.com.atlassian.jira.rest.client.internal.json.JiraJson;
import privatra.com.atlassian.util.concurrent.Promise;
import privatra.org.codehaus.jettison.json.JSONArray;
import privatra.org.codehaus.jettison.json.JSONException;
import privatra.org.codehaus.jettison.json.JSONObject;

/**
 * One object serves as the project, issue, search and metadata client. Each call runs when its
 * promise is claimed.
 */
public class AsynchronousJiraRestClient
        implements JiraRestClient, ProjectRestClient, IssueRestClient, SearchRestClient, MetadataRestClient {

    private interface Call<T> {
        T run() throws JSONException;
    }

    private final String apiUri;
    private final AuthenticationHandler authenticationHandler;
    private final ExecutorService executor;
    private final HttpClient httpClient;

    public AsynchronousJiraRestClient(URI serverUri, AuthenticationHandler authenticationHandler) {
        this.apiUri = serverUri.toString().replaceAll("/+$", "") + "/rest/api/2/";
        this.authenticationHandler = authenticationHandler;
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "jira-rest-client");
            thread.setDaemon(true);
            return thread;
        });
        this.httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).executor(executor).build();
    }

    @Override
    public ProjectRestClient getProjectClient() {
        // All four client getters return this one object, whereas the Jira REST client library
        // hands out a separate client object for projects, issues, search and metadata.
        return this;
    }

    @Override
    public IssueRestClient getIssueClient() {
        return this;
    }

    @Override
    public SearchRestClient getSearchClient() {
        return this;
    }

    @Override
    public MetadataRestClient getMetadataClient() {
        return this;
    }

    @Override
    public void close() throws IOException {
        executor.shutdownNow();
    }

    @Override
    public Promise<Iterable<BasicProject>> getAllProjects() {
        return promise(() -> JiraJson.basicProjects(new JSONArray(send(Request.Method.GET, "project", null))));
    }

    @Override
    public Promise<Project> getProject(String key) {
        return promise(() -> JiraJson.project(new JSONObject(send(Request.Method.GET, "project/" + segment(key), null))));
    }

    @Override
    public Promise<Iterable<CimProject>> getCreateIssueMetadata(GetCreateIssueMetadataOptions options) {
        StringBuilder query = new StringBuilder();
        options.projectKeys.forEach(key -> param(query, "projectKeys", key));
        options.issueTypeIds.forEach(id -> param(query, "issuetypeIds", id));
        options.issueTypeNames.forEach(name -> param(query, "issuetypeNames", name));
        if (options.expandFields) {
            param(query, "expand", "projects.issuetypes.fields");
        }
        return promise(() -> JiraJson.cimProjects(new JSONObject(send(Request.Method.GET, "issue/createmeta" + query, null))));
    }

    @Override
    public Promise<BasicIssue> createIssue(IssueInput issue) {
        return promise(() -> JiraJson.basicIssue(new JSONObject(send(Request.Method.POST, "issue", JiraJson.issueInput(issue)))));
    }

    @Override
    public Promise<Void> updateIssue(String issueKey, IssueInput issue) {
        return promise(() -> {
            send(Request.Method.PUT, "issue/" + segment(issueKey), JiraJson.issueInput(issue));
            return null;
        });
    }

    @Override
    public Promise<Issue> getIssue(String issueKey) {
        return promise(() -> JiraJson.issue(new JSONObject(send(Request.Method.GET, "issue/" + segment(issueKey), null))));
    }

    @Override
    public Promise<SearchResult> searchJql(String jql, Integer maxResults, Integer startAt, Set<String> fields) {
        StringBuilder query = new StringBuilder();
        param(query, "jql", jql);
        param(query, "startAt", startAt);
        param(query, "maxResults", maxResults);
        param(query, "fields", fields == null ? null : String.join(",", fields));
        return promise(() -> JiraJson.searchResult(new JSONObject(send(Request.Method.GET, "search" + query, null))));
    }

    @Override
    public Promise<Iterable<Status>> getStatuses() {
        return promise(() -> JiraJson.statuses(new JSONArray(send(Request.Method.GET, "status", null))));
    }

    /**
     * Nothing is sent until claim() is called, so a promise that is never claimed, for example one
     * from updateIssue, leaves the server untouched; the library's promises start their request as
     * soon as the method returns.
     */
    private static <T> Promise<T> promise(Call<T> call) {
        return new Promise<>(() -> {
            try {
                return call.run();
            } catch (JSONException | IllegalArgumentException e) {
                throw new RestClientException("Jira request or answer not understood: " + e.getMessage(), e);
            }
        });
    }

    /** Builds the request, lets the authentication handler configure it, sends it; returns the body of a 2xx answer. */
    private String send(Request.Method method, String path, JSONObject body) {
        Request.Builder builder = new Request.Builder(method, URI.create(apiUri + path), body == null ? null : body.toString());
        builder.setHeader("Accept", "application/json");
        if (body != null) {
            builder.setHeader("Content-Type", "application/json");
        }
        authenticationHandler.configure(builder);
        Request request = builder.build();
        HttpRequest.Builder http = HttpRequest.newBuilder(request.getUri()).method(request.getMethod().name(),
            request.getEntity() == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(request.getEntity(), StandardCharsets.UTF_8));
        request.getHeaders().forEach(http::header);
        HttpResponse<String> response;
        try {
            response = httpClient.send(http.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new RestClientException(method + " " + request.getUri() + " failed: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RestClientException(method + " " + request.getUri() + " interrupted", e);
        }
        int status = response.statusCode();
        if (status / 100 != 2) {
            throw new RestClientException(method + " " + request.getUri() + ": " + JiraJson.errorMessage(status, response.body()), status);
        }
        return response.body();
    }

    private static void param(StringBuilder query, String name, Object value) {
        if (value != null) {
            query.append(query.length() == 0 ? '?' : '&').append(name).append('=')
                .append(URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
        }
    }

    private static String segment(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
