/*
 * Readiness check plus file processing that reports to a listener and returns an int.
 */
package com.pelrinex.print.config;

import com.pelrinex.print.api.StatusListener;

import java.io.File;

public interface DocumentProcessor {
    boolean isReady();
    int process(File file, String fileName, StatusListener l) throws Exception;
}
