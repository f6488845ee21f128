/*
 * Maps links for external use. toExternalUri unwraps intent: links into their data or their
 * fallback address.
 */
package com.mivorio.dev459376.app963635;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns the links the web screens hand off into the URIs given to other apps.
 */
public class UriConverter {

	/**
	 * The link as handed to an app for its kind; the code names the kind (5432 phone, sms and
	 * market, 5418 mail and maps, 5383 video). Scheme and address stay as they are.
	 */
	public static Uri convert(Uri uri, int code) {
		return uri;
	}

	/**
	 * The URI to open outside the app. An intent: link gives its data, else its
	 * browser_fallback_url; other links get a lower-case scheme. Throws when an intent: link
	 * holds neither.
	 */
	public static Uri toExternalUri(Uri uri) throws URISyntaxException {
		if(!"intent".equalsIgnoreCase(uri.getScheme())) {
			return uri.normalizeScheme();
		}
		// parseUri itself throws URISyntaxException on a malformed intent: link.
		Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
		if(intent.getData() != null) {
			// The data wins over the fallback when both are present.
			return intent.getData();
		}
		String fallback = intent.getStringExtra("browser_fallback_url");
		if(fallback == null) {
			throw new URISyntaxException(uri.toString(), "no data and no fallback address");
		}
		return Uri.parse(fallback);
	}
}
