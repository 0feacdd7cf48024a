// Stand-in for the host application: the repository of links between automation requests and remote issues.
package org.bravibex.tm.service.internal.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.bravibex.tm.domain.tf.automationrequest.RemoteAutomationRequestExtender;

public interface RemoteAutomationRequestExtenderDao extends JpaRepository<RemoteAutomationRequestExtender, Long> {
}
