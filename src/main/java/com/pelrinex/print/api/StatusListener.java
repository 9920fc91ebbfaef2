/*
 * Lets long operations report progress and poll for cancellation.
 */
package com.pelrinex.print.api;

public interface StatusListener {
	public void onProgress(int progress);

	public boolean isCancelled();
}
