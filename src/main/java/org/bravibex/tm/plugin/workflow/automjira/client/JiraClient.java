/*
 * Wraps an asynchronous Jira REST client so a workflow plugin can read projects, issue types,
 * create-issue metadata, statuses and issues, and can create or update issues. `initialize` (or
 * `jiraClientAuthentication`, which looks up app-level credentials and calls it) must run first:
 * it builds the shared `client` field from the bug tracker URL and an authentication handler
 * picked from the credentials. Every method that reaches Jira blocks on `claim()` of the returned
 * promise. `getIssueInput` turns custom field descriptors into an `IssueInput` by their type, and
 * `listIssuesUpdateOnJira` pages through JQL results in batches. With prototype scope, Spring
 * builds a new instance, with its own client, for each lookup, and `close` releases that client.
 */
package org.bravibex.tm.plugin.workflow.automjira.client;

import privatra.com.atlassian.httpclient.api.Request;
import privatra.com.atlassian.jira.rest.client.api.AuthenticationHandler;
import privatra.com.atlassian.jira.rest.client.api.GetCreateIssueMetadataOptionsBuilder;
import privatra.com.atlassian.jira.rest.client.api.IssueRestClient;
import privatra.com.atlassian.jira.rest.client.api.JiraRestClient;
import privatra.com.atlassian.jira.rest.client.api.OptionalIterable;
import privatra.com.atlassian.jira.rest.client.api.ProjectRestClient;
import privatra.com.atlassian.jira.rest.client.api.RestClientException;
import privatra.com.atlassian.jira.rest.client.api.SearchRestClient;
import privatra.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import privatra.com.atlassian.jira.rest.client.api.domain.BasicProject;
import privatra.com.atlassian.jira.rest.client.api.domain.CimFieldInfo;
import privatra.com.atlassian.jira.rest.client.api.domain.CimIssueType;
import privatra.com.atlassian.jira.rest.client.api.domain.CimProject;
import privatra.com.atlassian.jira.rest.client.api.domain.Issue;
import privatra.com.atlassian.jira.rest.client.api.domain.IssueType;
import privatra.com.atlassian.jira.rest.client.api.domain.Project;
import privatra.com.atlassian.jira.rest.client.api.domain.SearchResult;
import privatra.com.atlassian.jira.rest.client.api.domain.Status;
import privatra.com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;
import privatra.com.atlassian.jira.rest.client.api.domain.input.FieldInput;
import privatra.com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import privatra.com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;
import privatra.com.atlassian.jira.rest.client.auth.BasicHttpAuthenticationHandler;
import privatra.com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClientFactory;
import privatra.com.atlassian.util.concurrent.Promise;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.core.UnsupportedAuthenticationModeException;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.servers.BasicAuthenticationCredentials;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.domain.servers.OAuth1aCredentials;
import org.bravibex.tm.domain.testcase.TestCase;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;
import org.bravibex.tm.plugin.workflow.automjira.helpers.ConvertValue;
import org.bravibex.tm.plugin.workflow.automjira.helpers.Util;
import org.bravibex.tm.plugin.workflow.automjira.service.JiraClientService;
import org.bravibex.tm.plugin.workflow.automjira.synchronisation.service.SynchronizationService;
import org.bravibex.tm.service.servers.CredentialsProvider;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

/**
 * Wrapper around the Jira Rest Java Client.
 */
@Component("squash.tm.plugin.automjira.AutoWorkflowJiraClient")
@Scope("prototype")
public class JiraClient implements Closeable {

    // ******************** logger and messages *********************************

    private static final Logger LOGGER = LoggerFactory.getLogger(JiraClient.class);

    /**
     * Appended to the tracker URL after one trailing slash is removed, so the base and the issue
     * key are joined by exactly one "/browse/".
     */
    private static final String ISSUE_URL_SUFFIX = "/browse/";

    /**
     * The only fields asked for in JQL searches, so issues returned by `listIssuesUpdateOnJira`
     * carry just these fields. The set is static and shared by every instance, and is filled once
     * in the static block below.
     */
    private static final Set<String> FIELDS_TO_WATCH = new HashSet<>();

    /**
     * Page size for JQL searches in `listIssuesUpdateOnJira`, and also the most results requested
     * per call.
     */
    private static final int BATCH_SIZE = 50;

    /**
     * Type names compared exactly (case-sensitive) against `CustomFieldInfo.getTypeCuf()` by the
     * switch in `getIssueInput`. A field whose type has no case there adds nothing to the issue.
     */
    public static final String OPTION = "option";
    public static final String SELECT = "select";
    public static final String TEXT = "text";
    public static final String NUMBER = "number";
    public static final String DATE = "date";
    public static final String DATETIME = "datetime";
    public static final String CHECKBOX = "checkbox";
    public static final String URL = "url";
    public static final String TEXTAREA = "textarea";
    public static final String LABELS = "labels";
    public static final String MULTI_SELECT = "multiselect";
    public static final String CASCADING_SELECT = "cascadingselect";

    /**
     * `DUEDATE` and `PARENT` are also switch labels. `PARENT` is additionally compared, ignoring
     * case, against a field's id, which forces parent handling whatever type the field declares.
     */
    public static final String DUEDATE = "duedate";
    public static final String PARENT = "parent";
    public static final String GH_EPIC_LINK = "gh-epic-link";

    public static final String JSONOBJECT = "JSONObject";
    public static final String BASIC_PROJECT = "project";
    public static final String VERSION = "version";
    public static final String MULTI_VERSION = "multiversion";
    public static final String OPTION_WITH_CHILD = "option-with-child";
    public static final String COMPONENT = "component";
    public static final String FIX_VERSION = "fixversion";
    public static final String PRIORITY = "priority";

    @Inject
    private InternationalizationHelper i18nHelper;

    @Inject
    private CredentialsProvider credentialsProvider;

    @Inject
    private SynchronizationService synchronizationService;

    @Inject
    private JiraClientService jiraClientService;

    @Inject
    private ConvertValue convertValue;

    /**
     * Null until `initialize` runs, so it must be called before any method that sends a request to
     * Jira.
     */
    private JiraRestClient client;

    static {
        FIELDS_TO_WATCH.add("summary");
        FIELDS_TO_WATCH.add("issuetype");
        FIELDS_TO_WATCH.add("created");
        FIELDS_TO_WATCH.add("updated");
        FIELDS_TO_WATCH.add("project");
        FIELDS_TO_WATCH.add("status");
        FIELDS_TO_WATCH.add("assignee");
    }

    /**
     * Parses the bug tracker URL as a URI. On a syntax error it logs a localized message, which
     * falls back to English text naming the URL, and rethrows it unchecked with the cause. The
     * REST client is then built from the URI and a handler that matches the credential protocol.
     */
    public void initialize(BugTracker server, Credentials credentials) {

        URI uri;
        try {
            uri = new URI(server.getUrl());
        } catch (URISyntaxException ex) {
            String message = i18nHelper.getMessage("workflow.automation.jira.validation.invalidurl",
                new Object[]{server.getUrl()}, "Url " + server.getUrl() + " is not valid.", Util.getLocale());
            LOGGER.error(message);
            throw new RuntimeException(message, ex);
        }
        AuthenticationHandler handler = createAuthenticationHandler(credentials);
        client = new AsynchronousJiraRestClientFactory().create(uri, handler);
    }

    public void jiraClientAuthentication(BugTracker bugtracker) {
        // `Optional.get()` throws `NoSuchElementException` when the tracker has no app-level
        // credentials, so in that case `initialize` is never reached.
        Optional<Credentials> maybeCredentials = credentialsProvider.getAppLevelCredentials(bugtracker);
        Credentials credentials = maybeCredentials.get();
        initialize(bugtracker, credentials);
    }

    public Iterable<BasicProject> getAllVisibleProjects() {
        // `claim()` waits for the asynchronous request to finish and rethrows any failure as an
        // unchecked exception. This is why each public method here is synchronous.
        return client.getProjectClient().getAllProjects().claim();
    }

    public Project getProjectConfiguration(String projectKey) {
        return client.getProjectClient().getProject(projectKey).claim();
    }

    /**
     * Asks for create-issue metadata for one project key and one issue type name, without expanded
     * field details. Compare `getCimProject`, which expands fields and filters by issue type id.
     */
    public Iterable<CimProject> getFieldsNames(String projectKey, String issueType) {
        GetCreateIssueMetadataOptionsBuilder builder = new GetCreateIssueMetadataOptionsBuilder();
        builder.withProjectKeys(projectKey);
        builder.withIssueTypeNames(issueType);
        return client.getIssueClient().getCreateIssueMetadata(builder.build()).claim();
    }

    public BasicIssue createIssue(IssueInput issueInput) {
        IssueRestClient issueRestClient = client.getIssueClient();
        return issueRestClient.createIssue(issueInput).claim();
    }

    /**
     * Sends an update that contains only the summary, so the issue's other fields are left as they
     * are.
     */
    public void updateIssueSummary(String issueKey, String summary) {
        IssueInputBuilder builder = new IssueInputBuilder();
        builder.setSummary(summary);
        client.getIssueClient().updateIssue(issueKey, builder.build()).claim();
    }

    /**
     * The caller fills the builder. This method only builds the input and sends it, blocking until
     * Jira answers.
     */
    public void updateIssueByKey(String issueKey, IssueInputBuilder builder) throws RestClientException {
        IssueRestClient issueClient = client.getIssueClient();
        issueClient.updateIssue(issueKey, builder.build()).claim();
    }

    /**
     * Loads the whole project configuration just to read its issue types, so each call costs one
     * full project request.
     */
    public OptionalIterable<IssueType> getRequestTypesByProject(String projectKey) {
        ProjectRestClient project = this.client.getProjectClient();
        Project projectJira = project.getProject(projectKey).claim();
        return projectJira.getIssueTypes();
    }

    /**
     * A failed lookup comes back as a new `RestClientException` that wraps the original one as its
     * cause.
     */
    public Issue getIssueJira(final String issueKey) {
        try {
            return client.getIssueClient().getIssue(issueKey).claim();
        } catch (RestClientException e) {
            throw new RestClientException(e);
        }
    }

    public Project getProjectJiraByKey(String projectKey) {
        return client.getProjectClient().getProject(projectKey).claim();
    }

    /**
     * Builds the browse link from the tracker URL, for example a base ending in "/" plus
     * "/browse/" plus the key. If that string is not a valid URL, it falls back to the issue's own
     * REST URI, which can itself throw `MalformedURLException`.
     */
    public URL makeViewIssueUrl(BugTracker bugTracker, Issue issueJira) throws MalformedURLException {

        LOGGER.debug("BEGIN : finding issue URL");
        try {
            String strUrl = bugTracker.getUrl().replaceAll("\\/$", "") + ISSUE_URL_SUFFIX + issueJira.getKey();
            return new URL(strUrl);
        } catch (MalformedURLException ex) {
            return new URL(issueJira.getSelf().toString());
        }
    }

    // return a list of issues by issue key
    public List<Issue> getListIssueByKey(List<String> listIssueKey) {
        // Sends one blocking request per key, in list order, so the result has the same size and
        // order as the input. The first failing key aborts the whole call.
        final List<Issue> listRemoteIssue = new ArrayList<>();
        listIssueKey.forEach((issueKey) -> {
            final Issue remoteIssue = client.getIssueClient().getIssue(issueKey).claim();
            listRemoteIssue.add(remoteIssue);
        });
        return listRemoteIssue;
    }

    /**
     * The caller passes start then page size, but `searchJql` takes page size before start offset,
     * so the two arguments are swapped on purpose here. Only the fields in `FIELDS_TO_WATCH` are
     * requested.
     */
    public Promise<SearchResult> getIssueForModificationChecking(String jql, int start, int maxres) {
        SearchRestClient searcher = client.getSearchClient();
        return searcher.searchJql(jql, maxres, start, FIELDS_TO_WATCH);
    }

    public List<Status> getAllStatus() {
        return (List) client.getMetadataClient().getStatuses().claim();
    }

    /**
     * Gets create-issue metadata with expanded fields for one project and issue type id, then lets
     * `JiraClientService` keep the mandatory fields. The map is replaced on each loop pass, so
     * only the last `CimProject` counts. When no project comes back the map stays null and an
     * empty list is returned.
     */
    public List<CustomFieldInfo> listMandatoryCufsInfoForIssueType(String projectKey, Long issueTypeId) {
        Iterable<CimProject> listCimProject = getCimProject(projectKey, issueTypeId);
        Iterator<CimProject> itCimProject = listCimProject.iterator();
        Map<String, CimFieldInfo> mapIssueTypeWithMandatoryCuf = null;
        List<CustomFieldInfo> listInfoCuf = new ArrayList<>();
        while (itCimProject.hasNext()) {
            final CimProject cimProject = itCimProject.next();
            Iterable<CimIssueType> listCimIssueType = cimProject.getIssueTypes();
            Map<String, CimFieldInfo> issueTypeWithAllFields = jiraClientService.getIssueTypeWithAllFields(listCimIssueType);
            mapIssueTypeWithMandatoryCuf = jiraClientService.getIssueTypeWithMandatoryCufs(issueTypeWithAllFields);
        }
        if (mapIssueTypeWithMandatoryCuf != null) {
            listInfoCuf = jiraClientService.getListCufInfo(mapIssueTypeWithMandatoryCuf);
        }
        return listInfoCuf;
    }

    /**
     * Always sets the summary and description built from the test case. Each custom field is then
     * converted by its type string and added to the builder. A conversion that throws (number,
     * priority, URL) aborts the whole build.
     */
    public IssueInput getIssueInput(String projectKey, Long issueTypeId, TestCase testCase, List<CustomFieldInfo> listCufInfo) throws MalformedURLException {
        IssueInputBuilder builder = new IssueInputBuilder(projectKey, issueTypeId);
        String summary = synchronizationService.buildIssueSummary(testCase);
        String description = synchronizationService.buildIssueDescription(testCase);
        builder.setDescription(description);
        builder.setSummary(summary);
        if (listCufInfo != null) {
            for (final CustomFieldInfo cuf : listCufInfo) {
                String typeCuf = cuf.getTypeCuf();
                String idCuf = cuf.getIdCuf();
                // A field whose id is "parent", in any case, is treated as a parent link even when
                // its declared type is something else.
                if (PARENT.equalsIgnoreCase(idCuf)) {
                    typeCuf = PARENT;
                }
                switch (typeCuf) {
                    case TEXTAREA:
                    case GH_EPIC_LINK:
                    case TEXT:
                        Object value = cuf.getValueCuf();
                        builder.setFieldValue(idCuf, value);
                        break;
                    // For example "3" becomes 3.0f. A value that is not numeric throws
                    // `NumberFormatException`.
                    case NUMBER:
                        value = Float.parseFloat(cuf.getValueCuf());
                        builder.setFieldValue(idCuf, value);
                        break;
                    case DATE:
                        value = convertValue.convertDateToISOFormat(cuf.getValueCuf());
                        builder.setFieldValue(idCuf, value);
                        break;
                    // The conversion result is cast to `DateTime` for the due date. The
                    // fall-through then converts the same string again and also stores it under
                    // the field id.
                    case DUEDATE:
                        value = convertValue.convertDatetimeToISOFormat(cuf.getValueCuf());
                        builder.setDueDate((DateTime) value);
                        // the due date is also set as a plain datetime field value
                    case DATETIME:
                        value = convertValue.convertDatetimeToISOFormat(cuf.getValueCuf());
                        builder.setFieldValue(idCuf, value);
                        break;
                    // `OPTION` and `SELECT` both send an object keyed by id, whereas
                    // `BASIC_PROJECT` below sends one keyed by key. Jira expects these complex
                    // values as objects, not plain strings.
                    case OPTION:
                        value = convertValue.convertValueToIdAttribute(cuf.getValueCuf());
                        builder.setFieldValue(idCuf, new ComplexIssueInputFieldValue((Map<String, Object>) value));
                        break;
                    case BASIC_PROJECT:
                        value = convertValue.convertValueToKeyAttribute(cuf.getValueCuf());
                        builder.setFieldValue(idCuf, new ComplexIssueInputFieldValue((Map<String, Object>) value));
                        break;
                    case SELECT:
                        value = convertValue.convertValueToIdAttribute(cuf.getValueCuf());
                        builder.setFieldValue(idCuf, new ComplexIssueInputFieldValue((Map<String, Object>) value));
                        break;
                    // Multi-select and checkbox fields take a list of id objects rather than a
                    // single object.
                    case MULTI_SELECT:
                    case CHECKBOX:
                        value = convertValue.convertValueToIdList(cuf.getValueCuf());
                        builder.setFieldValue(idCuf, value);
                        break;
                    // Building a `URL` checks the syntax only. A malformed value throws
                    // `MalformedURLException` out of `getIssueInput`.
                    case URL:
                        value = new URL(cuf.getValueCuf()).toString();
                        builder.setFieldValue(idCuf, value);
                        break;
                    case LABELS:
                        value = convertValue.extractStringListFromFieldValue(cuf.getValueCuf());
                        builder.setFieldValue(idCuf, value);
                        break;
                    case CASCADING_SELECT:
                        // hierarchy select: extract all ids
                        value = convertValue.convertValueToAttributeHierarchy(cuf.getValueCuf());
                        builder.setFieldValue(idCuf, value);
                        break;
                    case VERSION:
                        // extract name value
                        value = convertValue.convertValueToNameAttribute(cuf.getValueCuf());
                        builder.setFieldValue(idCuf, new ComplexIssueInputFieldValue((Map<String, Object>) value));
                        break;
                    case MULTI_VERSION:
                        // extract list of names
                        value = convertValue.convertValueToNameList(cuf.getValueCuf());
                        builder.setFieldValue(idCuf, value);
                        break;
                    // Fix versions go into the builder's dedicated fix-versions setter by name,
                    // and the field id is ignored.
                    case FIX_VERSION:
                        value = convertValue.extractStringListFromFieldValue(cuf.getValueCuf());
                        builder.setFixVersionsNames((Iterable<String>) value);
                        break;
                    // The value must be a numeric priority id, so "3" becomes 3L. Anything else
                    // throws `NumberFormatException`.
                    case PRIORITY:
                        value = Long.valueOf(cuf.getValueCuf());
                        builder.setPriorityId((Long) value);
                        break;
                    // Sets the parent as a full `FieldInput` keyed by the field id. The
                    // fall-through into `default` adds nothing further.
                    case PARENT:
                        value = convertValue.convertValueToKeyAttribute(cuf.getValueCuf());
                        FieldInput parentField = new FieldInput(idCuf, new ComplexIssueInputFieldValue((Map<String, Object>) value));
                        builder.setFieldInput(parentField);
                    default:
                        // don't do anything
                        break;
                }
            }
        }
        return builder.build();
    }

    /**
     * Pages through a JQL search. Each call asks for `BATCH_SIZE` results from offset `processed`,
     * and `processed` then grows by min(50, total − processed). With a total of 120 the offsets
     * are 0, 50 and 100, so there are three requests and `processed` stops at 120. With a total of
     * 0 the increment is 0 and the loop ends after one request.
     */
    public List<Issue> listIssuesUpdateOnJira(String filter) {
        int processed = 0;
        int total = 0;
        List<Issue> listIssuesJira = new ArrayList<>();
        do {
            try {
                SearchResult res = getIssueForModificationChecking(filter, processed, BATCH_SIZE).claim();
                total = res.getTotal();

                final int increment = Math.min(BATCH_SIZE, total - processed);

                processed = processed + increment;

                List<Issue> listTmp = Util.toList(res.getIssues());
                listTmp.forEach((issue) -> listIssuesJira.add(issue));
            } catch (RestClientException ex) {
                LOGGER.error("An error occurred while searching jql with this filter : {}", filter, ex);
                throw ex;
            }
        } while (processed < total);
        return listIssuesJira;
    }

    /**
     * Expanded fields are needed so the field details reach `JiraClientService`, which decides
     * which fields are mandatory.
     */
    private Iterable<CimProject> getCimProject(String projectKey, Long issueTypeId) {
        GetCreateIssueMetadataOptionsBuilder builder = new GetCreateIssueMetadataOptionsBuilder();
        builder.withExpandedIssueTypesFields();
        builder.withProjectKeys(projectKey);
        builder.withIssueTypeIds(issueTypeId);
        return client.getIssueClient().getCreateIssueMetadata(builder.build()).claim();
    }

    @Override
    public void close() {
        // The message is resolved before closing, so it is ready if `close()` throws an
        // `IOException`. That exception is wrapped unchecked with the message. Closing an instance
        // that was never initialized does nothing.
        String message = i18nHelper.internationalize("workflow.automation.jira.close.client", Util.getLocale());
        try {
            if (client != null) {
                client.close();
            }
        } catch (IOException ex) {
            throw new RuntimeException(message, ex);
        }
    }

    private AuthenticationHandler createAuthenticationHandler(Credentials credentials) {
        // The credentials are cast to the concrete class that matches their protocol. Basic auth
        // turns the password character array into a `String` for the handler. Any other protocol
        // throws `UnsupportedAuthenticationModeException` naming that protocol.
        switch (credentials.getImplementedProtocol()) {
            case BASIC_AUTH:
                BasicAuthenticationCredentials basicCredentials = (BasicAuthenticationCredentials) credentials;
                return new BasicHttpAuthenticationHandler(basicCredentials.getUsername(), new String(basicCredentials.getPassword()));
            case OAUTH_1A:
                OAuth1aCredentials oauthCreds = (OAuth1aCredentials) credentials;
                return new OAuth1Handler(oauthCreds);
            default:
                throw new UnsupportedAuthenticationModeException(credentials.getImplementedProtocol().toString());
        }
    }

    /**
     * Signs each outgoing request with an OAuth 1.0a header that depends on the request's URI and
     * method, so it has to be computed per request rather than once.
     */
    private static final class OAuth1Handler implements AuthenticationHandler {
        private OAuth1aCredentials credentials;
        private static final String HTTP_AUTHORIZATION = "Authorization";

        public OAuth1Handler(OAuth1aCredentials credentials) {
            this.credentials = credentials;
        }


        @Override
        public void configure(Request.Builder builder) {
            // The builder is built only to read the final URI and method for the signature. The
            // header is then added to the same builder, which goes on to produce the request that
            // is actually sent.
            Request request = builder.build();
            String url = request.getUri().toString();
            String method = request.getMethod().toString();
            String value = credentials.createAuthorizationHeader(url, method);
            builder.setHeader(HTTP_AUTHORIZATION, value);
        }
    }
}
