// Stand-in for the host application: whether a remote issue linked to an automation request can be synchronised.
package org.bravibex.tm.domain.tf.automationrequest;

public enum SynchronizableIssueStatus {
    TO_SYNCHRONIZE, NON_COMPLIANT, DELETED
}
