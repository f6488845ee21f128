/*
 * Stores the application Context in a static field when the process starts, so static helpers can
 * reach it; getContext returns null until onCreate has run.
 */
package com.mivorio.dev459376.app963635;

import android.app.Application;
import android.content.Context;

/** Holds the application Context for the classes whose static members need one. */
public class MivorioApplication extends Application
{
	private static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
	}

	static Context getContext()
	{
		return context;
	}
}
