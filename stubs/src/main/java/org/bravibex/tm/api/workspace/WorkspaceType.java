// Stand-in for the host application: the workspaces of the host.
package org.bravibex.tm.api.workspace;

public enum WorkspaceType {
    TEST_CASE_WORKSPACE
}
