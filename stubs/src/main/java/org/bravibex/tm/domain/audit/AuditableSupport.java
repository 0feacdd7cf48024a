// Stand-in for the host application: the audit data of an entity.
package org.bravibex.tm.domain.audit;

import java.util.Date;

import javax.persistence.Embeddable;

@Embeddable
public class AuditableSupport {
    private Date lastModifiedOn;

    public Date getLastModifiedOn() { return lastModifiedOn; }
    public void setLastModifiedOn(Date lastModifiedOn) { this.lastModifiedOn = lastModifiedOn; }
}
