// Stand-in for the ad service's banners: no banner ever arrives, so the container stays empty and gone.
package com.mivorio.dev459376.app963635;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdBanner {

	private AdBanner() {
	}

	/** Would load a banner into container; with no ad service the container is hidden. */
	public static void load(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}
}
