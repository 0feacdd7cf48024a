// Stand-in for the host application: the kinds of test cases.
package org.bravibex.tm.domain.testcase;

public enum TestCaseKind {
    STANDARD, GHERKIN, KEYWORD
}
