/*
 * Pushes test case changes from Squash to the Jira issues linked to them, inside one transaction.
 * The public entry point keeps the test cases that were never synced, were modified after their
 * last Squash sync, or whose summary or description inputs differ from the JSON value stored on
 * their RemoteAutomationRequestExtender at the last sync. It groups them by server id and opens
 * one authenticated JiraClient per server. For each issue it sends only the summary and/or
 * description that changed, then stamps the extender's sync dates and replaces its stored value.
 */
package org.bravibex.tm.plugin.workflow.automjira.synchronisation.service;

import privatra.com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.domain.testcase.GetKindTestCaseVisitor;
import org.bravibex.tm.domain.testcase.TestCase;
import org.bravibex.tm.domain.testcase.TestCaseKind;
import org.bravibex.tm.domain.tf.automationrequest.RemoteAutomationRequestExtender;
import org.bravibex.tm.plugin.workflow.automjira.client.JiraClient;
import org.bravibex.tm.plugin.workflow.automjira.domain.SynchronizedField;
import org.bravibex.tm.plugin.workflow.automjira.domain.TestCaseToSynchronize;
import org.bravibex.tm.plugin.workflow.automjira.exception.AutomJiraException;
import org.bravibex.tm.plugin.workflow.automjira.helpers.Util;
import org.bravibex.tm.plugin.workflow.automjira.repository.SynchronisationDao;
import org.bravibex.tm.service.bugtracker.BugTrackerFinderService;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

@Service
public class SynchronizationSquashToJiraServiceImpl implements SynchronizationSquashToJiraService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizationSquashToJiraServiceImpl.class);

    @Inject
    private Provider<JiraClient> provider;

    @Inject
    private SynchronizationService syncService;

    @Inject
    private PlatformTransactionManager transactionManager;

    @Inject
    private SynchronisationDao syncDao;

    @Inject
    private SynchronizationService synchronizationService;

    @Inject
    private InternationalizationHelper i18nhelper;

    @Inject
    private BugTrackerFinderService serverFinder;

    @Override
    public void synchronizationSquashToJira(List<TestCaseToSynchronize> listTcToCanBeSynchronized, RemoteSynchronisation remoteSynchronisation) throws AutomJiraException {

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[AUTOM-JIRA-SYNC] - Begin synchronization Squash to Jira.");
        }
        // The transaction opens before any filtering. The commit is reached only if every server
        // group finishes. Jira updates already sent for earlier groups are remote calls and are
        // not undone by the rollback below.
        TransactionStatus transaction = syncService.createTransaction();
        try {
            List<TestCaseToSynchronize> listTestCaseToSynchronize = getListTestCaseModifiedSinceLastSync(listTcToCanBeSynchronized);

            Map<Long, List<TestCaseToSynchronize>> collectionTestCaseToSynchronizeGroupByIdServer = getTcToSynchronizeGroupByIdServer(listTestCaseToSynchronize);

            collectionTestCaseToSynchronizeGroupByIdServer.forEach(this::updateTicketJira);

            transactionManager.commit(transaction);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[AUTOM-JIRA-SYNC] -  Finished Synchronisation Squash to Jira with success: " + remoteSynchronisation.getId());
            }

        } catch (Throwable e) {
            transactionManager.rollback(transaction);
            String message = "[AUTOM-JIRA-SYNC] - Error while synchronizing Squash to Jira: " + remoteSynchronisation.getId();
            throw new AutomJiraException(message, e);
        } finally {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("[AUTOM-JIRA-SYNC] - Finished synchronization Squash to Jira.");
            }
        }


    }

    /**
     * A test case is kept if its last Squash sync date is null, its audit date is later than that
     * sync date, or its summary or description comparison reports a change. For example, last sync
     * at 10:00 and modified at 10:05 is kept, while one modified at 09:55 with matching values is
     * dropped.
     */
    private List<TestCaseToSynchronize> getListTestCaseModifiedSinceLastSync(List<TestCaseToSynchronize> testCasesToSynchronize) throws IOException {
        List<TestCaseToSynchronize> listTestCaseModified = new ArrayList<>();
        for (TestCaseToSynchronize tcToSync : testCasesToSynchronize) {
            TestCase tc = tcToSync.getTestCase();
            Date lastModifiedOn = tc.getAudit().getLastModifiedOn();
            Date lastSyncDateSquash = tcToSync.getRemoteAutomationRequestExtender().getLastSyncDateSquash();

            // The stored value is deserialized before the condition is checked. This happens even
            // for never-synced cases, so an unreadable stored value raises IOException and aborts
            // the whole run.
            boolean isChanged = summaryOrDescriptionChanged(tcToSync);
            if (lastSyncDateSquash == null || lastModifiedOn.after(lastSyncDateSquash) || isChanged) {
                listTestCaseModified.add(tcToSync);
            }

        }
        return listTestCaseModified;
    }


    /**
     * Keys are server ids. Each list keeps the input order, but HashMap-style grouping gives no
     * order between servers.
     */
    private Map<Long, List<TestCaseToSynchronize>> getTcToSynchronizeGroupByIdServer(List<TestCaseToSynchronize> listTestCaseToSynchronize) {
        return listTestCaseToSynchronize.stream()
                .collect(Collectors.groupingBy(TestCaseToSynchronize::getServerId));
    }

    /**
     * Fetches a fresh JiraClient from the provider and authenticates it once against the server's
     * bug tracker. That client is then reused for every issue of this server.
     */
    private void updateTicketJira(Long serverId, List<TestCaseToSynchronize> listTestCase) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[AUTOM-JIRA-SYNC] - " + listTestCase.size() + " tests cases to synchronize for the server " + serverId);
        }

        JiraClient jiraClient = provider.get();

        try {
            BugTracker bugtracker = serverFinder.findById(serverId);
            jiraClient.jiraClientAuthentication(bugtracker);
            listTestCase.forEach(tcToSync -> toDoUpdateTicketJira(tcToSync, serverId, jiraClient));

        } catch (BugTrackerNoCredentialsException ex) {
            String message = i18nhelper.internationalize("thirdpartyserver.admin.messages.testcreds.fail", Util.getLocale());
            LOGGER.error(message);
            throw new AutomJiraException(message, ex);
        } finally {
            // The close runs after success or failure, so the client is released before the
            // exception reaches the caller's rollback.
            if (jiraClient != null) {
                jiraClient.close();
            }
        }

    }

    /**
     * Reloads the extender through the DAO by server id and issue key, not from tcToSync, and
     * rereads its stored JSON to decide which fields to send.
     */
    private void toDoUpdateTicketJira(TestCaseToSynchronize tcToSync, Long serverId, JiraClient jiraClient) {
        // The date is captured before the remote call. Any edit saved while the update runs
        // therefore gets a later audit date and is selected on the next run.
        Date dateSync = new Date();
        IssueInputBuilder builder = new IssueInputBuilder();
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[AUTOM-JIRA-SYNC] - synchronization jira ticket: " + tcToSync.getRemoteIssueKey());
            }

            RemoteAutomationRequestExtender rare = syncDao.findRareByIssueKeyAndServerId(serverId, tcToSync.getRemoteIssueKey());
            SynchronizedField syncField = new ObjectMapper().readValue(rare.getSentValueForSync(), SynchronizedField.class);

            Map<String, Boolean> editField = getWhatChangeInJira(tcToSync, syncField);

            // When nothing differs, the method returns without touching the sync dates or the
            // stored value. A test case modified after its last sync is then selected again on
            // every run until a field really changes.
            if (editField.isEmpty()) {
                return;
            }

            // The map holds only true entries, so a non-null lookup means the field was flagged.
            if (editField.get("summary") != null) {
                String summary = synchronizationService.buildIssueSummary(tcToSync.getTestCase());
                builder.setSummary(summary);
            }

            if (editField.get("description") != null) {
                String description = synchronizationService.buildIssueDescription(tcToSync.getTestCase());
                builder.setDescription(description);
            }

            // The sync dates and the new stored value are written only after the Jira update
            // returns. A failed update leaves the extender unchanged.
            jiraClient.updateIssueByKey(tcToSync.getRemoteIssueKey(), builder);
            rare.setLastSyncDate(dateSync);
            rare.setLastSyncDateSquash(dateSync);
            rare.setSentValueForSync(synchronizationService.getValueSentForSync(tcToSync.getTestCase()));
        }catch (BugTrackerNoCredentialsException ex){
            String message = i18nhelper.internationalize("thirdpartyserver.admin.messages.testcreds.fail", Util.getLocale());
            throw new BugTrackerNoCredentialsException(message, ex);
        } catch (IOException e) {
            String message = "[AUTOM-JIRA-SYNC] - Error during the deserialization of the test case to synchronize: " + tcToSync.getTestCase().getId();
            throw new AutomJiraException(message, e);
        }
    }

    private Map<String, Boolean> getWhatChangeInJira(TestCaseToSynchronize tcToSync, SynchronizedField syncField) {
        Map<String, Boolean> editField = new HashMap<>();

        if (wasSummaryModified(syncField, tcToSync)) {
            editField.put("summary", true);
        }

        if (wasDescriptionModified(syncField, tcToSync)) {
            editField.put("description", true);
        }

        return editField;
    }

    private boolean summaryOrDescriptionChanged(TestCaseToSynchronize tcToSync) throws IOException {
        RemoteAutomationRequestExtender rare = tcToSync.getRemoteAutomationRequestExtender();
        SynchronizedField syncField = new ObjectMapper().readValue(rare.getSentValueForSync(), SynchronizedField.class);

        return wasSummaryModified(syncField, tcToSync) || wasDescriptionModified(syncField, tcToSync);
    }

    /**
     * Starts from "modified". Only when both the reference and the name match the stored values,
     * ignoring case, does it rebuild the summary and compare it with the new remote summary. For
     * example, name "Login" against stored "login" counts as equal and moves on to the summary
     * check.
     */
    private boolean wasSummaryModified(SynchronizedField syncField, TestCaseToSynchronize tcToSync) {
        boolean wasModified = true;
        TestCase testCase = tcToSync.getTestCase();
        boolean isReferenceEqual = testCase.getReference().equalsIgnoreCase(syncField.getReferenceTestCase());
        boolean isNameEqual = testCase.getName().equalsIgnoreCase(syncField.getNameTestCase());

        if (isReferenceEqual && isNameEqual) {
            String tcSummary = synchronizationService.buildIssueSummary(testCase);
            boolean isSummaryEqual = tcSummary.equalsIgnoreCase(tcToSync.getNewRemoteSummaryIssue());
            wasModified = !isSummaryEqual;
        }

        return wasModified;
    }

    /**
     * Same pattern as the summary check, using four inputs: the test case URL, the sharing server
     * path, the automated script path and the priority.
     */
    private boolean wasDescriptionModified(SynchronizedField syncField, TestCaseToSynchronize tcToSync) {
        boolean wasModified = true;
        TestCase testCase = tcToSync.getTestCase();
        String urlToTc = synchronizationService.getUrlToTestCase(testCase);
        GetKindTestCaseVisitor kindVisitor = new GetKindTestCaseVisitor();
        testCase.accept(kindVisitor);
        // For STANDARD test cases getFullPathSharingServer is never called, and an empty string is
        // compared with the stored path instead.
        String fullPathSharingServer = TestCaseKind.STANDARD.equals(kindVisitor.getKind()) ? ""
                : synchronizationService.getFullPathSharingServer(testCase);
        String scriptTA = synchronizationService.getPathScriptTA(testCase.getAutomatedTest());
        String priority = synchronizationService.getTestCasePriority(testCase);

        // All four inputs must match the stored values, ignoring case. Only then is the rebuilt
        // description compared with the new remote description. Otherwise the description counts
        // as modified.
        if (urlToTc.equalsIgnoreCase(syncField.getUrlTestCase())
                && fullPathSharingServer.equalsIgnoreCase(syncField.getPathSharingServerTestCase())
                && scriptTA.equalsIgnoreCase(syncField.getScriptTaTestCase())
                && priority.equalsIgnoreCase(syncField.getPrioriteTestCase())) {
            String tcDescription = synchronizationService.buildIssueDescription(testCase);
            boolean isDescriptionEqual = tcDescription.equalsIgnoreCase(tcToSync.getNewRemoteDescriptionIssue());
            wasModified = !isDescriptionEqual;
        }
        return wasModified;
    }
}
