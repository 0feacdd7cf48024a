// Stand-in for the host application: a synchronisation between a project and a remote server, run by a plug-in.
package org.bravibex.tm.domain.synchronisation;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.project.Project;

@Entity
public class RemoteSynchronisation {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String kind;
    private String name;
    @ManyToOne
    private Project project;
    @ManyToOne
    private BugTracker server;
    private String selectType;
    private String selectValue;
    private boolean synchronisationEnable;
    private Date lastSyncDate;
    private Date lastSuccessfulSyncDate;
    @Enumerated(EnumType.STRING)
    private SynchronisationStatus synchronisationStatus = SynchronisationStatus.NEVER_EXECUTED;
    @Enumerated(EnumType.STRING)
    private SynchronisationStatus lastSynchronisationStatus = SynchronisationStatus.NEVER_EXECUTED;

    public Long getId() { return id; }
    public String getKind() { return kind; }
    public void setKind(String kind) { this.kind = kind; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Project getProject() { return project; }
    public void setProject(Project project) { this.project = project; }
    public BugTracker getServer() { return server; }
    public void setServer(BugTracker server) { this.server = server; }
    public String getSelectType() { return selectType; }
    public void setSelectType(String selectType) { this.selectType = selectType; }
    public String getSelectValue() { return selectValue; }
    public void setSelectValue(String selectValue) { this.selectValue = selectValue; }
    public boolean isSynchronisationEnable() { return synchronisationEnable; }
    public void setSynchronisationEnable(boolean synchronisationEnable) { this.synchronisationEnable = synchronisationEnable; }
    public Date getLastSyncDate() { return lastSyncDate; }
    public void setLastSyncDate(Date lastSyncDate) { this.lastSyncDate = lastSyncDate; }
    public Date getLastSuccessfulSyncDate() { return lastSuccessfulSyncDate; }
    public void setLastSuccessfulSyncDate(Date lastSuccessfulSyncDate) { this.lastSuccessfulSyncDate = lastSuccessfulSyncDate; }
    public SynchronisationStatus getSynchronisationStatus() { return synchronisationStatus; }
    public void setSynchronisationStatus(SynchronisationStatus status) { this.synchronisationStatus = status; }
    public SynchronisationStatus getLastSynchronisationStatus() { return lastSynchronisationStatus; }
    public void setLastSynchronisationStatus(SynchronisationStatus status) { this.lastSynchronisationStatus = status; }
}
