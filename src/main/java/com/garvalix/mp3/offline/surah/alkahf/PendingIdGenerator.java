/*
 * Hands out 1, 2, 3 and so on; the atomic increment never gives two threads the same number.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one on every call. */
public final class PendingIdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	private PendingIdGenerator() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
