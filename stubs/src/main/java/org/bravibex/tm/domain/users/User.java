// Stand-in for the host application: a user of the host and the projects assigned to it.
package org.bravibex.tm.domain.users;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.bravibex.tm.domain.project.Project;

@Entity
@Table(name = "core_user") // USER is a reserved word in H2
public class User {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String login;
    private boolean active;
    @ManyToMany
    private Set<Project> projects;
}
