/*
 * Repeats a Runnable through a main-looper Handler, so the task runs on the main thread from
 * whichever thread start() is called on.
 */
package com.mivorio.dev459376.app963635;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop(). */
public class RepeatingTimer
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			// The next run is scheduled only after this one returns, so the period is 500 ms plus
			// the task's own run time.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public RepeatingTimer(Runnable task)
	{
		this.task = task;
	}

	/** Starting a running timer changes nothing. */
	public void start()
	{
		if (!running)
		{
			running = true;
			// Posted with no delay, so the first run follows start() at once.
			handler.post(tick);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
