package com.mibevel.desktop.erp.updates;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps masters from being queued for Tally while the current thread re-reads them from Tally,
 * and counts those left out.
 */
public class ErpQueueGuard {

	private static final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);
	private static final AtomicInteger skipped = new AtomicInteger();

	public static void begin() {
		depth.set(depth.get() + 1);
	}

	public static void end() {
		depth.set(Math.max(0, depth.get() - 1));
	}

	/** True, and counted, while this thread is inside begin/end. */
	public static boolean skip() {
		if (depth.get() == 0) {
			return false;
		}
		skipped.incrementAndGet();
		return true;
	}

	/** The count of masters left out since the last call. */
	public static int takeSkipped() {
		return skipped.getAndSet(0);
	}
}
