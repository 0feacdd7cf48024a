// Stand-in for the host application: the test case repository.
package org.bravibex.tm.service.internal.repository;

import org.springframework.data.repository.Repository;
import org.bravibex.tm.domain.testcase.TestCase;

public interface CustomTestCaseDao extends Repository<TestCase, Long> {
    TestCase findById(Long id);
}
