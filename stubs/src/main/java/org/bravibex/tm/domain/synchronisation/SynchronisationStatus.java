// Stand-in for the host application: the statuses of a remote synchronisation.
package org.bravibex.tm.domain.synchronisation;

public enum SynchronisationStatus {
    NEVER_EXECUTED, RUNNING, SUCCESS, FAILURE
}
