/*
 * Single no-argument action whose execute may throw any exception.
 */
package com.pelrinex.print.config;

public interface ThrowingAction {
    void execute() throws Exception;
}
