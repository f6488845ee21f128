// Stand-in for the ad service's configuration: only the banner placement the screens name.
package com.mivorio.dev459376.app963635;

public final class AdConfig {

	private AdConfig() {
	}

	/** Where a banner is shown. */
	public enum AdPlacement {
		CONTENT
	}
}
