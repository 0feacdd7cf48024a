// Stand-in for the host application: a test case.
package org.bravibex.tm.domain.testcase;

import java.util.Date;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.bravibex.tm.domain.audit.AuditableSupport;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.testautomation.AutomatedTest;
import org.bravibex.tm.domain.tf.automationrequest.AutomationRequest;

@Entity
public class TestCase {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String reference;
    @ManyToOne
    private Project project;
    @OneToOne(mappedBy = "testCase")
    private AutomationRequest automationRequest;
    @Embedded
    private AuditableSupport audit = new AuditableSupport();
    @Enumerated(EnumType.STRING)
    private TestCaseKind kind = TestCaseKind.STANDARD;
    /** Location of the script on the source code server, for the non-standard kinds. */
    private String sourceCodeRepositoryUrl;
    @ManyToOne
    private AutomatedTest automatedTest;

    @PrePersist
    @PreUpdate
    void touch() {
        if (audit == null) {
            audit = new AuditableSupport();
        }
        audit.setLastModifiedOn(new Date());
    }

    public Long getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getReference() { return reference; }
    public Project getProject() { return project; }
    public AutomationRequest getAutomationRequest() { return automationRequest; }
    public AuditableSupport getAudit() { return audit; }
    public AutomatedTest getAutomatedTest() { return automatedTest; }
    public String getSourceCodeRepositoryUrl() { return sourceCodeRepositoryUrl; }

    public void accept(GetKindTestCaseVisitor visitor) {
        visitor.kind = kind;
    }
}
