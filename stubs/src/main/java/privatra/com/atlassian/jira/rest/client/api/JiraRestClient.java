// Stand-in for Jira's Java REST client: entry point to the REST calls of one Jira server.
package privatra.com.atlassian.jira.rest.client.api;

import java.io.Closeable;
import java.io.IOException;

public interface JiraRestClient extends Closeable {

    ProjectRestClient getProjectClient();

    IssueRestClient getIssueClient();

    SearchRestClient getSearchClient();

    MetadataRestClient getMetadataClient();

    @Override
    void close() throws IOException;
}
