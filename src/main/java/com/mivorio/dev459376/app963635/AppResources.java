package com.mivorio.dev459376.app963635;

/** Resource ids shared by the custom views. */
final class AppResources {

	private AppResources() {
	}

	static final class StyleableAttrs {
		/** Index 0: insetForeground, the scrim drawn over the window insets. */
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

		private StyleableAttrs() {
		}
	}
}
