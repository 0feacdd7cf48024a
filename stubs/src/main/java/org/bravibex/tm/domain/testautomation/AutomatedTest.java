// Stand-in for the host application: an automated test script bound to a test case.
package org.bravibex.tm.domain.testautomation;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class AutomatedTest {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    /** Path of the script in its automation project. */
    private String fullLabel;

    public String getFullLabel() { return fullLabel; }
}
