/*
 * Counts up from the current time in seconds and hands out the next value on each call.
 */
package com.mivorio.dev459376.app963635;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents. PendingIntents outlive the process, so the count starts
 * from the clock rather than from 0, or an old one with stale extras could be handed back.
 */
final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	private RequestCodes()
	{
	}

	static int next()
	{
		// incrementAndGet keeps codes distinct across threads; past Integer.MAX_VALUE it wraps to
		// negative values.
		return last.incrementAndGet();
	}
}
