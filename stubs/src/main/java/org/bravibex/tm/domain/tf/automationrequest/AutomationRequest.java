// Stand-in for the host application: the automation request of a test case.
package org.bravibex.tm.domain.tf.automationrequest;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import org.bravibex.tm.domain.testcase.TestCase;

@Entity
public class AutomationRequest {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @OneToOne
    private TestCase testCase;
    @OneToOne(mappedBy = "automationRequest")
    private RemoteAutomationRequestExtender remoteAutomationRequestExtender;
    @Enumerated(EnumType.STRING)
    private AutomationRequestStatus requestStatus;
    private Integer automationPriority;

    public Long getId() { return id; }
    public TestCase getTestCase() { return testCase; }
    public RemoteAutomationRequestExtender getRemoteAutomationRequestExtender() { return remoteAutomationRequestExtender; }
    public void setRemoteAutomationRequestExtender(RemoteAutomationRequestExtender rare) { this.remoteAutomationRequestExtender = rare; }
    public AutomationRequestStatus getRequestStatus() { return requestStatus; }
    public void setRequestStatus(AutomationRequestStatus requestStatus) { this.requestStatus = requestStatus; }
    public Integer getAutomationPriority() { return automationPriority; }
}
