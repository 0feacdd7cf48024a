// Stand-in for Jira's Java REST client: JQL search.
package privatra.com.atlassian.jira.rest.client.api;

import java.util.Set;

import privatra.com.atlassian.jira.rest.client.api.domain.SearchResult;
import privatra.com.atlassian.util.concurrent.Promise;

public interface SearchRestClient {

    /** Null arguments are left out of the request; issues come back with the given fields only. */
    Promise<SearchResult> searchJql(String jql, Integer maxResults, Integer startAt, Set<String> fields);
}
