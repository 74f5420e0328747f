/*
 * Five plain constants with no fields or behaviour of their own.
 */
package com.mivorio.dev315366.app311103;

/** The state of a playlist load, save or expansion. */
public enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
