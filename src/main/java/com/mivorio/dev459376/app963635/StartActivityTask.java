/*
 * Holds an activity and an intent until run() starts the intent from that activity, so the start
 * can be queued as a Runnable.
 */
package com.mivorio.dev459376.app963635;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run, e.g. once an interstitial ad has finished. */
public class StartActivityTask implements Runnable
{
	private final Activity activity;
	private final Intent intent;

	public StartActivityTask(Activity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		activity.startActivity(intent);
	}
}
