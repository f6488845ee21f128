/*
 * Maps a screen to its position in the string array of top-level screen classes, and maps a
 * position to its title; the two arrays must list the screens in the same order.
 */
package com.mivorio.dev459376.app963635;

import android.app.Activity;
import android.content.Context;

/** Positions and titles of the top-level screens (R.array.activity_000_classes and its titles). */
public final class AppIndexProvider {

	private AppIndexProvider() {
	}

	/** The position of the activity's class among the top-level screens, or -1. */
	public static int getIndex(Activity activity) {
		String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
		String name = activity.getClass().getName();
		for (int i = 0; i < classes.length; i++) {
			// Array entries are class names relative to the application's package name, so an
			// entry "Main" matches only the class named package name + ".Main".
			if (name.equals(activity.getPackageName() + "." + classes[i])) {
				return i;
			}
		}
		return -1;
	}

	/** The title of the top-level screen at index. */
	public static String getActivityTitle(Context context, int index) {
		// The index is not checked, so -1 from getIndex, or any position past the titles, throws
		// ArrayIndexOutOfBoundsException.
		return context.getResources().getStringArray(R.array.activity_000_titles)[index];
	}
}
