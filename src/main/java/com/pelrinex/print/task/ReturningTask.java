/*
 * Unit of work that returns a T and may throw.
 */
package com.pelrinex.print.task;

public interface ReturningTask<T> {
    T call() throws Exception;
}
