// Stand-in for the host application: the project repository.
package org.bravibex.tm.service.internal.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.bravibex.tm.domain.project.Project;

public interface ProjectDao extends JpaRepository<Project, Long> {
}
