// Stand-in for the host application: the link between an automation request and its remote issue.
package org.bravibex.tm.domain.tf.automationrequest;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import org.bravibex.csp.core.bugtracker.domain.BugTracker;

@Entity
public class RemoteAutomationRequestExtender {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @OneToOne
    private AutomationRequest automationRequest;
    private String remoteIssueKey;
    private String remoteRequestStatus;
    private String remoteRequestUrl;
    private String remoteAssignedTo;
    @ManyToOne
    private BugTracker server;
    @Column(length = 4000)
    private String sentValueForSync;
    private Date lastSyncDate;
    private Date lastSyncDateSquash;
    @Enumerated(EnumType.STRING)
    private SynchronizableIssueStatus synchronizableIssueStatus;

    public Long getId() { return id; }
    public AutomationRequest getAutomationRequest() { return automationRequest; }
    public void setAutomationRequest(AutomationRequest automationRequest) { this.automationRequest = automationRequest; }
    public String getRemoteIssueKey() { return remoteIssueKey; }
    public void setRemoteIssueKey(String remoteIssueKey) { this.remoteIssueKey = remoteIssueKey; }
    public String getRemoteRequestStatus() { return remoteRequestStatus; }
    public void setRemoteRequestStatus(String remoteRequestStatus) { this.remoteRequestStatus = remoteRequestStatus; }
    public String getRemoteRequestUrl() { return remoteRequestUrl; }
    public void setRemoteRequestUrl(String remoteRequestUrl) { this.remoteRequestUrl = remoteRequestUrl; }
    public String getRemoteAssignedTo() { return remoteAssignedTo; }
    public void setRemoteAssignedTo(String remoteAssignedTo) { this.remoteAssignedTo = remoteAssignedTo; }
    public BugTracker getServer() { return server; }
    public void setServer(BugTracker server) { this.server = server; }
    public String getSentValueForSync() { return sentValueForSync; }
    public void setSentValueForSync(String sentValueForSync) { this.sentValueForSync = sentValueForSync; }
    public Date getLastSyncDate() { return lastSyncDate; }
    public void setLastSyncDate(Date lastSyncDate) { this.lastSyncDate = lastSyncDate; }
    public Date getLastSyncDateSquash() { return lastSyncDateSquash; }
    public void setLastSyncDateSquash(Date lastSyncDateSquash) { this.lastSyncDateSquash = lastSyncDateSquash; }
    public SynchronizableIssueStatus getSynchronizableIssueStatus() { return synchronizableIssueStatus; }
    public void setSynchronizableIssueStatus(SynchronizableIssueStatus status) { this.synchronizableIssueStatus = status; }
}
