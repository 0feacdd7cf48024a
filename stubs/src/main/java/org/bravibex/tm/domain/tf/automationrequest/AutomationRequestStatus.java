// Stand-in for the host application: the statuses of an automation request.
package org.bravibex.tm.domain.tf.automationrequest;

public enum AutomationRequestStatus {
    WORK_IN_PROGRESS, TRANSMITTED, AUTOMATION_IN_PROGRESS, AUTOMATED
}
