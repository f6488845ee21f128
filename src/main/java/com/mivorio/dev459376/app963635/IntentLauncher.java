/*
 * Builds and starts intents for external links, for app links that name a screen class of this
 * app, and for sms links.
 */
package com.mivorio.dev459376.app963635;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts other screens and apps for the links the web screens do not load themselves.
 */
public class IntentLauncher {

	/** The extra the web screens read to open a page from their assets folder. */
	static final String NAVIGATION_PAGE = "com.mivorio.dev459376.app963635.NAVIGATION_PAGE";

	/**
	 * Opens the URL in whatever app views it. ActivityNotFoundException is left to the caller,
	 * which shows its own message.
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if(!(context instanceof Activity)) {
			// Starting an activity from a context that is not an Activity requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Opens an app link, mivorio://&lt;screen class&gt;/&lt;page&gt;: the screen of this app named by the
	 * host, with the path as the asset page it shows. Returns false when it cannot be opened.
	 */
	public static boolean openUri(Activity activity, Uri uri) {
		String screen = uri.getHost();
		if(screen == null || screen.equals("")) {
			return false;
		}
		Intent intent = new Intent();
		intent.setClassName(activity, activity.getPackageName() + "." + screen);
		String page = uri.getPath();
		// A bare "/" path sets no extra.
		if(page != null && page.length() > 1) {
			intent.putExtra(NAVIGATION_PAGE, page);
		}
		try {
			activity.startActivity(intent);
			return true;
		} catch(ActivityNotFoundException e) {
			return false;
		}
	}

	/** The messaging intent for an sms: or smsto: link: smsto composes, sms views. */
	public static Intent createIntent(Uri uri, String scheme) {
		// Any scheme other than smsto, null included, gives ACTION_VIEW.
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
