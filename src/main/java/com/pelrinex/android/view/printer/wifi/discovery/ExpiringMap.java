/*
 * Keeps the last non-null value seen for each key, plus a pending removal time for each key whose
 * value went null, and drives a single Handler callback posted at the earliest pending time. put
 * picks one of four cases: store at once, schedule a removal, cancel a removal, or ignore.
 * expireTask then pushes every due removal to the target and reposts itself for the next one. A
 * scheduledTime of 0 means no callback is posted. The Handler is made on the first buffered put,
 * so calls should come from a Looper thread.
 */
package com.pelrinex.android.view.printer.wifi.discovery;

import android.os.Handler;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Passes values on to a Store right away, but delays removals (null values)
// by lifetimeMillis; a value seen again before then cancels its removal.

class ExpiringMap<Key,Value> {
	private final Map<Key,Value> values = new HashMap<Key,Value>();
	private final Map<Key, Long> expiries = new HashMap<Key, Long>();
	private final int lifetimeMillis;
	private final Store<Key,Value> target;
	private Handler handler;
	private long scheduledTime;

	interface Store<Key,Value> {
		void put(Key key, Value value);
	}

	ExpiringMap(int lifetimeMs, Store<Key,Value> target) {
		if (lifetimeMs < 0)
			throw new IllegalArgumentException();
		if (target == null)
			throw new NullPointerException();
		this.lifetimeMillis = lifetimeMs;
		this.target = target;
	}

	void put(Key key, Value value) {
		// With a zero lifetime nothing is buffered, and every value, null included, goes straight
		// to the target.
		if (lifetimeMillis == 0) {
			target.put(key, value);
			return;
		}
		if (handler == null)
			handler = new Handler();
		Value oldValue = values.get(key);
		// store(key, null) leaves a null in values, so a removed key counts as absent here, and a
		// null for an absent key is dropped.
		if (oldValue == null) {
			if (value != null) {
				replace(key, value);
			}
		} else if (value == null) {
			// The old value stays in values until expiry, so an equal value arriving in time can
			// still cancel the removal.
			scheduleExpiry(key);
		} else if (oldValue.equals(value)) {
			// The target already holds this value, so it is not told again.
			cancelExpiry(key);
		} else {
			replace(key, value);
		}
	}

	private void store(Key key, Value value) {
		values.put(key, value);
		target.put(key, value);
	}

	private void cancelExpiry(Key key) {
		Long lastExpiry = expiries.remove(key);
		if (lastExpiry != null) {
			// The callback is reposted only if the cancelled expiry was the one it was posted for;
			// e.g. A=1000, B=1500, posted 1000, cancelling A reposts at 1500.
			if (lastExpiry.longValue() == scheduledTime) {
				long newScheduledTime = Long.MAX_VALUE;
				for (long expiry : expiries.values()) {
					if (expiry < newScheduledTime) {
						newScheduledTime = expiry;
					}
				}
				// Another key with the same expiry time keeps the current post valid.
				if (lastExpiry.longValue() != newScheduledTime) {
					handler.removeCallbacks(expireTask);
					scheduledTime = 0;
					if (newScheduledTime < Long.MAX_VALUE) {
						handler.postAtTime(expireTask, newScheduledTime);
						scheduledTime = newScheduledTime;
					}
				}
			}
		}
	}

	private void scheduleExpiry(Key key) {
		long newExpiry = SystemClock.uptimeMillis() + lifetimeMillis;
		if (scheduledTime == 0) {
			scheduledTime = newExpiry;
			handler.postAtTime(expireTask, newExpiry);
		} else if (newExpiry < scheduledTime) {
			handler.removeCallbacks(expireTask);
			scheduledTime = newExpiry;
			handler.postAtTime(expireTask, newExpiry);
		}
		// A second null for a pending key replaces its expiry with a later one, and the earlier
		// post then finds nothing due and reposts for it.
		expiries.put(key, newExpiry);
	}

	private void replace(Key key, Value value) {
		cancelExpiry(key);
		store(key, value);
	}

	private final Runnable expireTask = new Runnable() {
		public void run() {
			long now = SystemClock.uptimeMillis();
			long nextExpiry = Long.MAX_VALUE;
			// An explicit iterator lets due entries be removed during the scan.
			Iterator<Map.Entry<Key, Long>> it = expiries.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Key, Long> entry = it.next();
				long expiry = entry.getValue();
				if (expiry <= now) {
					Key key = entry.getKey();
					store(key, null);
					it.remove();
				} else if (expiry < nextExpiry) {
					nextExpiry = expiry;
				}
			}
			// Reset first, so scheduledTime is non-zero only when a new post is made.
			scheduledTime = 0;
			if (nextExpiry < Long.MAX_VALUE) {
				handler.postAtTime(this, nextExpiry);
				scheduledTime = nextExpiry;
			}
		}
	};

	/**
	 * Pending removals are dropped without being passed to the target.
	 */
	void clear() {
		values.clear();
		expiries.clear();
		if (handler != null)
			handler.removeCallbacks(expireTask);
		scheduledTime = 0;
	}
}
