/*
 * JPA queries on RemoteAutomationRequestExtender. The class-level @Transactional gives each public
 * method a transaction, joining the caller's transaction when one is already open.
 */
package org.bravibex.tm.plugin.workflow.automjira.repository;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.domain.tf.automationrequest.RemoteAutomationRequestExtender;

/**
 * The links between automation requests and Jira tickets.
 */
@Repository
@Transactional
public class SynchronisationDao {

	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Takes the server id first, then the issue key. getSingleResult throws NoResultException when
	 * no link matches and NonUniqueResultException when several do.
	 */
	public RemoteAutomationRequestExtender findRareByIssueKeyAndServerId(Long serverId, String remoteIssueKey) {
		return entityManager.createQuery("select rare from RemoteAutomationRequestExtender rare "
				+ "where rare.server.id = :serverId and rare.remoteIssueKey = :remoteIssueKey", RemoteAutomationRequestExtender.class)
			.setParameter("serverId", serverId)
			.setParameter("remoteIssueKey", remoteIssueKey)
			.getSingleResult();
	}

	/**
	 * The links of a project's test cases to tickets of the given server.
	 */
	public List<RemoteAutomationRequestExtender> findRaresByProjectIdAndServerId(Long projectId, Long serverId) {
		// The path through automationRequest.testCase.project uses inner joins, so links without
		// an automation request or test case are not returned.
		return entityManager.createQuery("select rare from RemoteAutomationRequestExtender rare "
				+ "where rare.automationRequest.testCase.project.id = :projectId and rare.server.id = :serverId",
				RemoteAutomationRequestExtender.class)
			.setParameter("projectId", projectId)
			.setParameter("serverId", serverId)
			.getResultList();
	}

	public void removeRemoteAutomationRequestExtender(RemoteAutomationRequestExtender rare) {
		// Looks the entity up by id, so a detached instance may be passed. The request's reference
		// is cleared before removal, and flush sends the delete at once.
		RemoteAutomationRequestExtender managed = entityManager.find(RemoteAutomationRequestExtender.class, rare.getId());
		managed.getAutomationRequest().setRemoteAutomationRequestExtender(null);
		entityManager.remove(managed);
		entityManager.flush();
	}
}
