/*
 * Static checks and text helpers for links: scheme tests, display forms and a tel: cleaner.
 */
package com.mivorio.dev459376.app963635;

import android.net.Uri;

/**
 * Tells which links the web screens open themselves, and how links are shown in messages.
 */
public class UriSchemeChecker {

	/** The scheme of links into this app. */
	static final String APP_SCHEME = "mivorio";

	public static boolean isAppUri(Uri uri) {
		// A link without a scheme has a null scheme, and equalsIgnoreCase(null) is false.
		return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
	}

	/** Web pages, asset pages and the blank page: the links the WebView loads itself. */
	public static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
				|| "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
	}

	/** The link as a reader sees it, with escapes decoded. */
	public static String getDisplayUrl(Uri uri) {
		// Escapes such as %20 become the characters they stand for.
		return Uri.decode(uri.toString());
	}

	/** Display text on one line: runs of white space become one space. */
	public static String formatForDisplay(String text) {
		// "a\n  b " becomes "a b".
		return text.replaceAll("\\s+", " ").trim();
	}

	/**
	 * The tel: link rebuilt from its dialable characters only (digits, +, *, #, pauses), so
	 * parameters and separators do not reach the dialer.
	 */
	public static Uri normalizeTelUri(Uri uri) {
		// getSchemeSpecificPart is already decoded, and it is null only when the link has no
		// scheme-specific part.
		String number = uri.getSchemeSpecificPart();
		if(number == null) {
			number = "";
		}
		int query = number.indexOf('?');
		if(query >= 0) {
			number = number.substring(0, query);
		}
		// Example: tel:+12 345-678?x=1 is cut at the ? and then stripped to +12345678.
		return Uri.fromParts("tel", number.replaceAll("[^0-9+*#,;]", ""), null);
	}
}
