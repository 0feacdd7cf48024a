// Stand-in for Jira's Java REST client: issue calls.
package privatra.com.atlassian.jira.rest.client.api;

import privatra.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import privatra.com.atlassian.jira.rest.client.api.domain.CimProject;
import privatra.com.atlassian.jira.rest.client.api.domain.Issue;
import privatra.com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import privatra.com.atlassian.util.concurrent.Promise;

/**
 * This stub declares only four calls, while the library's issue client also offers transitions,
 * comments and more.
 */
public interface IssueRestClient {

    Promise<Iterable<CimProject>> getCreateIssueMetadata(GetCreateIssueMetadataOptions options);

    Promise<BasicIssue> createIssue(IssueInput issue);

    Promise<Void> updateIssue(String issueKey, IssueInput issue);

    Promise<Issue> getIssue(String issueKey);
}
