/*
 * Callback that receives progress as an integer percentage.
 */
package com.pelrinex.print.task;

public interface ProgressListener {
    void onProgress(int percentage);
}
