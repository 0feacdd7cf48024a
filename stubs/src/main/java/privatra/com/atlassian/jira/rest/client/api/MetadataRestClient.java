// Stand-in for Jira's Java REST client: server metadata calls.
package privatra.com.atlassian.jira.rest.client.api;

import privatra.com.atlassian.jira.rest.client.api.domain.Status;
import privatra.com.atlassian.util.concurrent.Promise;

public interface MetadataRestClient {

    Promise<Iterable<Status>> getStatuses();
}
