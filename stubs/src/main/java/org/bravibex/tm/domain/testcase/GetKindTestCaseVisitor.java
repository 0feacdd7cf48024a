// Stand-in for the host application: a visitor that tells the kind of a test case.
package org.bravibex.tm.domain.testcase;

public class GetKindTestCaseVisitor {
    TestCaseKind kind;

    public TestCaseKind getKind() {
        return kind;
    }
}
