// Stand-in for the ad service's interstitials: none is ever shown, so the task runs at once.
package com.mivorio.dev459376.app963635;

import android.app.Activity;

public final class AdHelper {

	private AdHelper() {
	}

	/** Would show an interstitial before task; with no ad service the task runs at once. */
	public static void runWithInterstitial(Activity activity, Runnable task) {
		task.run();
	}

	/** Would count a restart towards the next interstitial; there is none. */
	public static void onActivityRestart() {
	}
}
