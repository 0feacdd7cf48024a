/*
 * Records the progress of a remote synchronisation run and sorts automation request extenders by
 * whether their remote issue can be synchronized. logSyncStarted and logFinalStatus each write to
 * the RemoteSynchronisation in their own new transaction, and write nothing when synchronisation
 * is disabled. getListTestCaseCanBeSynchronized matches extenders to the supplied remote issues by
 * key, marks matches TO_SYNCHRONIZE and wraps them with issue details. Unmatched extenders are
 * checked against the bug tracker and marked DELETED or NON_COMPLIANT.
 */
package org.bravibex.tm.plugin.workflow.automjira.synchronisation.service;

import privatra.com.atlassian.jira.rest.client.api.domain.Issue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.domain.synchronisation.SynchronisationStatus;
import org.bravibex.tm.domain.tf.automationrequest.RemoteAutomationRequestExtender;
import org.bravibex.tm.domain.tf.automationrequest.SynchronizableIssueStatus;
import org.bravibex.tm.plugin.workflow.automjira.domain.TestCaseToSynchronize;
import org.bravibex.tm.service.bugtracker.BugTrackerFinderService;

@Service
@Transactional
public class SynchronizationHelperServiceImpl implements SynchronizationHelperService {

	@Inject
	private PlatformTransactionManager transactionManager;

	@PersistenceContext
	private EntityManager entityManager;

	@Inject
	private BugTrackerFinderService serverFinder;

	@Inject
	private SynchronizationService synchronizationService;

	private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizationHelperServiceImpl.class);


	@Override
	public void logSyncStarted(Long remoteSynchronisationId, Date lastSyncDate) {

		DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
		// REQUIRES_NEW suspends any caller transaction, so the RUNNING status and start date are
		// committed even if the caller's work later rolls back.
		transactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

		TransactionStatus transaction = transactionManager.getTransaction(transactionDefinition);
		RemoteSynchronisation remoteSynchronisation = entityManager.find(RemoteSynchronisation.class,
				remoteSynchronisationId);
		// When synchronisation is disabled nothing is written, but the transaction is still
		// committed so it does not stay open.
		if (remoteSynchronisation.isSynchronisationEnable()) {
			remoteSynchronisation.setLastSyncDate(lastSyncDate);
			remoteSynchronisation.setSynchronisationStatus(SynchronisationStatus.RUNNING);
			// Flush writes the changes before commit; clear then detaches everything in the
			// persistence context, so later reads load fresh state.
			entityManager.flush();
			entityManager.clear();
		}
		transactionManager.commit(transaction);
	}


	@Override
	public void logFinalStatus(Long remoteSynchronisationId, SynchronisationStatus finalStatus,
							   Date lastSuccessfulSyncDate) {

		DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
		transactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		TransactionStatus transaction = transactionManager.getTransaction(transactionDefinition);
		RemoteSynchronisation remoteSynchronisation = entityManager.find(RemoteSynchronisation.class,
				remoteSynchronisationId);
		if (remoteSynchronisation.isSynchronisationEnable()) {
			remoteSynchronisation.setSynchronisationStatus(finalStatus);
			// The current and last status get the same value. The success date changes only for
			// SUCCESS, so a failed run keeps the date of the previous successful one.
			remoteSynchronisation.setLastSynchronisationStatus(finalStatus);
			if (finalStatus.equals(SynchronisationStatus.SUCCESS)) {
				remoteSynchronisation.setLastSuccessfulSyncDate(lastSuccessfulSyncDate);
			}
			entityManager.flush();
			entityManager.clear();
		}
		transactionManager.commit(transaction);
	}


	@Override
	public List<TestCaseToSynchronize> getListTestCaseCanBeSynchronized(List<Issue> listIssueJira,
																		List<RemoteAutomationRequestExtender> listRareByProjectId) {

		List<TestCaseToSynchronize> listTcToSynchronize = new  ArrayList<>();
		// Each extender is searched for in the whole issue list, so the cost grows with the
		// product of both sizes. The output follows the extender order.
		for(RemoteAutomationRequestExtender rare : listRareByProjectId){
			Optional<Issue> issueExist = listIssueJira.stream()
					.filter(issue -> issue.getKey().equals(rare.getRemoteIssueKey()))
					.findFirst();

			Issue remoteIssue = issueExist.orElse(null);
			if (remoteIssue != null) {
				// A missing assignee, status, summary or description becomes an empty string, so
				// TestCaseToSynchronize never receives null for these.
				String remoteAssignee = remoteIssue.getAssignee() != null ? remoteIssue.getAssignee().getDisplayName() : "";
				String remoteStatus = remoteIssue.getStatus() != null ? remoteIssue.getStatus().getName() : "";
				String remoteSummary = remoteIssue.getSummary() != null ? remoteIssue.getSummary() : "";
				String remoteDescription = remoteIssue.getDescription() != null ? remoteIssue.getDescription() : "";
				rare.setSynchronizableIssueStatus(SynchronizableIssueStatus.TO_SYNCHRONIZE);
				listTcToSynchronize.add(new TestCaseToSynchronize(rare.getAutomationRequest().getTestCase(), rare, remoteAssignee,
										remoteStatus, remoteSummary, remoteDescription));
			} else {
				// Each extender whose key is absent from the list costs one remote lookup.
				SynchronizableIssueStatus status = getSynchronizableIssueStatus(rare);
				rare.setSynchronizableIssueStatus(status);
			}
		}
		return listTcToSynchronize;
	}


	private SynchronizableIssueStatus getSynchronizableIssueStatus(RemoteAutomationRequestExtender rare) {

		BugTracker bugtracker = serverFinder.findById(rare.getServer().getId());
		Issue remoteIssue = synchronizationService.findRemoteIssueByKey(rare.getRemoteIssueKey(), bugtracker);
		// Asks the extender's own server for the issue by key. No issue means it was deleted
		// remotely; an issue that exists but was missing from the supplied list is marked
		// non-compliant.
		return remoteIssue == null ? SynchronizableIssueStatus.DELETED : SynchronizableIssueStatus.NON_COMPLIANT;
	}
}
