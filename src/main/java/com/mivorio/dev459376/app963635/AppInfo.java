/*
 * Reads the app's icon resource and display label from the context's ApplicationInfo, as recorded
 * by the package manager for the installed app.
 */
package com.mivorio.dev459376.app963635;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** The app's icon and name as the package manager knows them. */
public class AppInfo
{
	public static int resolveIconResId(Context context)
	{
		// 0 when the manifest gives the application no icon.
		return context.getApplicationInfo().icon;
	}

	/** The app's name as shown under its icon (iconResId, from resolveIconResId). */
	public static String getAppName(Context context, int iconResId)
	{
		ApplicationInfo info = context.getApplicationInfo();
		// Uses the manifest's application label, or the package name when there is none.
		return context.getPackageManager().getApplicationLabel(info).toString();
	}
}
