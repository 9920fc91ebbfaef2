/*
 * Unit of work with no result whose call may throw.
 */
package com.pelrinex.print.task;

public interface Task {
    void call() throws Exception;
}
