// Stand-in for the host application: a regular project.
package org.bravibex.tm.domain.project;

import javax.persistence.Entity;

@Entity
public class Project extends GenericProject {
}
