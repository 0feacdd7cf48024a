// Stand-in for the host application: a bug tracker server declared in the host.
package org.bravibex.csp.core.bugtracker.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class BugTracker {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String url;
    private String kind;

    public Long getId() { return id; }
    public String getName() { return name; }
    public String getUrl() { return url; }
    public String getKind() { return kind; }
    public void setUrl(String url) { this.url = url; }
}
