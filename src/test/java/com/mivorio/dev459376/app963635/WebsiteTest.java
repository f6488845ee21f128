/*
 * Drives five web screens through their own WebViewClient, WebChromeClient, download listener and
 * options menu, under Robolectric shadows. The per-screen tests loop over SCREENS and prefix each
 * failure with the screen's simple name. They read resources named after that name to check start
 * addresses, titles and asset pages. They also check that history, Back, refresh progress, error
 * dialogs and location permission behave alike on every screen. The routing tests exercise link
 * schemes, app links, about:blank replay and downloads on Website728363 only.
 */
package com.mivorio.dev459376.app963635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The five web screens, driven through their own WebViewClient, WebChromeClient and menu. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

	/**
	 * A raw array typed as Class<? extends Activity>[], hence the unchecked warning.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<? extends Activity>[] SCREENS = new Class[] {
			Website728363.class, Website728364.class, Website728365.class, Website728366.class, Website732408.class };

	/**
	 * Extra naming a page inside the screen's own asset folder.
	 */
	private static final String PAGE_EXTRA = "com.mivorio.dev459376.app963635.NAVIGATION_PAGE";

	/**
	 * A null intent starts the screen at its configured start address.
	 */
	private static Activity start(Class<? extends Activity> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static WebView webView(Activity a) {
		return (WebView) a.findViewById(R.id.webView1);
	}

	private static WebViewClient client(Activity a) {
		// The client the screen installed on its WebView; tests call its callbacks directly
		// instead of loading real pages.
		return shadowOf(webView(a)).getWebViewClient();
	}

	private static String loaded(Activity a) {
		// The URL most recently passed to loadUrl, which can differ from the history entry
		// getUrl() reports.
		return shadowOf(webView(a)).getLastLoadedUrl();
	}

	private static String string(Activity a, String name) {
		// Resolves a string resource by name at runtime, such as Website728363_webview_content.
		return a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName()));
	}

	private static Object field(Activity a, String name) throws Exception {
		// Reads a field declared on the screen class itself; inherited fields are not found.
		Field f = a.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(a);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Records every answer the page gets to its location prompt. */
	private static final class Answers implements GeolocationPermissions.Callback {
		final List<Boolean> allowed = new ArrayList<>();

		@Override
		public void invoke(String origin, boolean allow, boolean retain) {
			// Every answer a screen gives must not ask to be remembered.
			assertFalse(retain);
			allowed.add(allow);
		}
	}

	// ---- per screen: start page, title, asset pages, state, Back, refresh, dialogs ----

	@Test
	public void eachScreenShowsItsOwnStartAddressAndTitle() {
		for(Class<? extends Activity> screen : SCREENS) {
			Activity a = start(screen, null);
			String name = screen.getSimpleName();
			// The start address is the screen's own <name>_webview_content string, and it must use
			// https.
			assertEquals(name, string(a, name + "_webview_content"), loaded(a));
			assertTrue(name, loaded(a).startsWith("https://"));
			assertEquals(name, string(a, name + "_activity_title"),
					String.valueOf(((android.support.v7.app.AppCompatActivity) a).getSupportActionBar().getTitle()));
		}
	}

	@Test
	public void navigationPageOpensTheScreensOwnAssetPage() throws Exception {
		for(Class<? extends Activity> screen : SCREENS) {
			String name = screen.getSimpleName();
			Activity a = start(screen, new Intent().putExtra(PAGE_EXTRA, "/index.html"));
			assertEquals(name, "file:///android_asset/" + name + "/index.html", loaded(a));
			// Fails with an IOException if the asset page the screen loaded is not packaged.
			a.getAssets().open(name + "/index.html").close();
		}
	}

	@Test
	public void website728366RefusesAPageOutsideTheAssetFolder() {
		// A path climbing out of the asset folder is not loaded; the screen falls back to its
		// start address.
		Activity a = start(Website728366.class, new Intent().putExtra(PAGE_EXTRA, "/../../data/x"));
		assertEquals(string(a, "Website728366_webview_content"), loaded(a));
	}

	@Test
	public void pageAndHistorySurviveRecreation() {
		for(Class<? extends Activity> screen : SCREENS) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
			// History is pushed through the shadow, so recreate() must save and restore the
			// WebView state to keep both entries.
			shadowOf(webView(c.get())).pushEntryToHistory("https://example.com/one");
			shadowOf(webView(c.get())).pushEntryToHistory("https://example.com/two");
			c.recreate();
			assertEquals(screen.getSimpleName(), "https://example.com/two", webView(c.get()).getUrl());
			assertTrue(screen.getSimpleName(), webView(c.get()).canGoBack());
		}
	}

	@Test
	public void backWalksHistoryAndStillWorksAfterTheRendererIsGone() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		for(Class<? extends Activity> screen : SCREENS) {
			Activity a = start(screen, null);
			WebView view = webView(a);
			shadowOf(view).pushEntryToHistory("https://example.com/one");
			shadowOf(view).pushEntryToHistory("https://example.com/two");
			// Back is consumed while there is history and steps from two to one.
			assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
			assertEquals(screen.getSimpleName(), "https://example.com/one", view.getUrl());

			// After the renderer is gone, the screen destroys the WebView. Back must then still
			// return without throwing.
			client(a).onRenderProcessGone(view, null);
			assertTrue(shadowOf(view).wasDestroyCalled());
			a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		}
	}

	@Test
	public void refreshShowsProgressWhileLoadingAndReloadsTheRealPageAfterAnError() throws Exception {
		for(Class<? extends Activity> screen : SCREENS) {
			String name = screen.getSimpleName();
			Activity a = start(screen, null);
			// Lets posted work finish so the options menu exists and refreshItem is set.
			idle();
			MenuItem refresh = (MenuItem) field(a, "refreshItem");
			assertNotNull(name, refresh);
			WebView view = webView(a);
			String page = "https://example.com/page";
			client(a).onPageStarted(view, page, null);
			// While a page loads, refresh shows an action view (the progress); it is removed when
			// loading finishes.
			assertNotNull(name, refresh.getActionView());
			client(a).onPageFinished(view, page);
			assertNull(name, refresh.getActionView());

			// Code -2 is WebViewClient.ERROR_HOST_LOOKUP. An error on the main page replaces it
			// with about:blank.
			client(a).onReceivedError(view, -2, "offline", page);
			assertEquals(name, "about:blank", loaded(a));
			// The about:blank load starting must not overwrite the failed page, so refresh reloads
			// the real page.
			client(a).onPageStarted(view, "about:blank", null);
			assertTrue(a.onOptionsItemSelected(refresh));
			assertEquals(name, page, loaded(a));
		}
	}

	@Test
	public void failedMainPageOffersRetryAndCancel() {
		for(Class<? extends Activity> screen : SCREENS) {
			String name = screen.getSimpleName();
			Activity a = start(screen, null);
			WebView view = webView(a);
			String page = "https://example.com/page";
			client(a).onPageStarted(view, page, null);

			// An error for a sub-resource, whose URL differs from the page being loaded, leaves
			// the page alone.
			client(a).onReceivedError(view, -2, "offline", "https://example.com/image.png");
			assertFalse(name, "about:blank".equals(loaded(a)));

			client(a).onReceivedError(view, -2, "offline", page);
			assertEquals(name, "about:blank", loaded(a));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(name, dialog.isShowing());
			assertEquals("No Internet connection",
					((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
			assertEquals("Please check your connection and try again.",
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			// Retry reloads the failed page.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(name, page, loaded(a));

			client(a).onReceivedError(view, -2, "offline", page);
			dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// Cancel closes the dialog and leaves the blank page in place.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			assertFalse(name, dialog.isShowing());
			assertEquals(name, "about:blank", loaded(a));
		}
	}

	@Test
	public void locationPromptAsksForPermissionThenAnswersThePageOnce() throws Exception {
		for(Class<? extends Activity> screen : SCREENS) {
			String name = screen.getSimpleName();
			Activity a = start(screen, null);
			Answers off = new Answers();
			// While geolocationEnabled is false, the prompt is refused at once without asking for
			// any permission.
			shadowOf(webView(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", off);
			assertEquals(name, "[false]", off.allowed.toString());

			Field enabled = screen.getDeclaredField("geolocationEnabled");
			enabled.setAccessible(true);
			enabled.set(a, true);
			Answers page = new Answers();
			shadowOf(webView(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", page);
			// Once enabled, the screen requests two permissions with request code 1 and keeps the
			// page's callback until the result arrives.
			assertEquals(name, 1, shadowOf(a).getLastRequestedPermission().requestCode);
			assertEquals(name, 2, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
			assertTrue(name, page.allowed.isEmpty());
			int[] granted = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };
			String[] permissions = shadowOf(a).getLastRequestedPermission().requestedPermissions;
			a.onRequestPermissionsResult(1, permissions, granted);
			// The result is delivered twice, yet the page must be answered only once.
			a.onRequestPermissionsResult(1, permissions, granted);
			assertEquals(name, "[true]", page.allowed.toString());

			// A page asking again after a refusal gets the explanation first; declining answers it.
			shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
			Answers again = new Answers();
			shadowOf(webView(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", again);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(string(a, "location_permission_request"),
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			assertEquals(name, "[false]", again.allowed.toString());
			// The rationale flag lives on the shared package manager, so it is reset before the
			// next screen.
			shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
		}
	}

	// ---- shared routing and hand-offs, once (Website728363) ----

	private Activity routed() {
		return start(Website728363.class, null);
	}

	private static Intent next() {
		// Pops the next activity started anywhere in the app, or null when none is queued.
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void linkSchemesOpenTheirAppsAndTheWebViewKeepsTheRest() {
		Activity a = routed();
		WebView view = webView(a);
		// Discards anything queued during setup, so each check sees only the link's own intent.
		next();
		// Each scheme is handed off with the link itself as data. smsto uses ACTION_SENDTO, and
		// the others use ACTION_VIEW.
		String[][] cases = {
				{ "mailto:someone@example.com", Intent.ACTION_VIEW },
				{ "geo:52.5,13.4?q=Berlin", Intent.ACTION_VIEW },
				{ "market://details?id=com.example", Intent.ACTION_VIEW },
				{ "vnd.youtube:dQw4w9WgXcQ", Intent.ACTION_VIEW },
				{ "sms:5551234", Intent.ACTION_VIEW },
				{ "smsto:5551234", Intent.ACTION_SENDTO } };
		for(String[] c : cases) {
			assertTrue(c[0], client(a).shouldOverrideUrlLoading(view, c[0]));
			Intent sent = next();
			assertEquals(c[0], c[1], sent.getAction());
			assertEquals(c[0], Uri.parse(c[0]), sent.getData());
		}

		// A dial link keeps only + and digits: +1 (555) 123-4567 becomes +15551234567, and it
		// opens the dialer with ACTION_DIAL.
		assertTrue(client(a).shouldOverrideUrlLoading(view, "tel:+1%20(555)%20123-4567"));
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
		assertEquals("+15551234567", dial.getData().getSchemeSpecificPart());

		// https links return false, so the WebView loads them itself and nothing is started.
		assertFalse(client(a).shouldOverrideUrlLoading(view, "https://example.com/other"));
		assertNull(next());
	}

	@Test
	public void eachSchemeToastsItsOwnMessageWhenNoAppCanOpenIt() {
		Activity a = routed();
		WebView view = webView(a);
		// With activity checking on, a start nothing can resolve throws ActivityNotFoundException,
		// and each scheme shows its own toast.
		shadowOf(app()).checkActivities(true);
		String[][] cases = {
				{ "tel:5551234", "dialer_not_available" },
				{ "sms:5551234", "no_app_found_to_open_url" },
				{ "mailto:someone@example.com", "no_email_clients_configured" },
				{ "geo:52.5,13.4", "no_app_found_to_open_map_location" },
				{ "market://details?id=com.example", "no_app_found_to_open_market_link" },
				{ "vnd.youtube:dQw4w9WgXcQ", "no_app_found_to_open_url" } };
		for(String[] c : cases) {
			assertTrue(c[0], client(a).shouldOverrideUrlLoading(view, c[0]));
			assertEquals(c[0], string(a, c[1]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void appLinkOpensItsScreenAtThePageOrToastsFailedToOpen() {
		Activity a = routed();
		WebView view = webView(a);
		next();
		shadowOf(app()).checkActivities(true);
		// The host of an app link names the screen to open and the path names its asset page.
		assertTrue(client(a).shouldOverrideUrlLoading(view, "mivorio://Website728364/index.html"));
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(Website728364.class.getName(), opened.getComponent().getClassName());
		Activity target = start(Website728364.class, opened);
		assertEquals("file:///android_asset/Website728364/index.html", loaded(target));

		// A host naming no screen cannot resolve, so failed_to_open_url is shown with the whole
		// link.
		assertTrue(client(a).shouldOverrideUrlLoading(view, "mivorio://NoSuchScreen/index.html"));
		assertEquals(a.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/index.html"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutBlankReplaysTheLastHandedOffLinkOrReloadsTheLastPage() {
		Activity a = routed();
		WebView view = webView(a);
		WebViewClient c = client(a);
		next();
		c.shouldOverrideUrlLoading(view, "tel:5551234");
		next();
		// Right after a hand-off, about:blank starts the same tel intent again instead of loading.
		assertTrue(c.shouldOverrideUrlLoading(view, "about:blank"));
		assertEquals("tel:5551234", next().getData().toString());

		// Once a web page has passed through, about:blank reloads that page and starts nothing.
		assertFalse(c.shouldOverrideUrlLoading(view, "https://example.com/last"));
		assertTrue(c.shouldOverrideUrlLoading(view, "about:blank"));
		assertEquals("https://example.com/last", loaded(a));
		assertNull(next());

		// A null URL is consumed, and the about:blank that follows starts no activity.
		assertTrue(c.shouldOverrideUrlLoading(view, (String) null));
		assertTrue(c.shouldOverrideUrlLoading(view, "about:blank"));
		assertNull(next());
	}

	@Test
	public void downloadGoesToAnAppForItsTypeElseTheAddressIsOpened() {
		Activity a = routed();
		next();
		String url = "https://example.com/file.pdf";
		// A download whose MIME type has a handler opens as ACTION_VIEW with that type and the
		// URL.
		shadowOf(webView(a)).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
		Intent typed = next();
		assertEquals(Intent.ACTION_VIEW, typed.getAction());
		assertEquals("application/pdf", typed.getType());
		assertEquals(Uri.parse(url), typed.getData());

		// Only a browser activity that handles https VIEW intents is registered, so nothing
		// resolves the unknown type.
		shadowOf(app()).checkActivities(true);
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, web);
		// The screen then falls back to a plain VIEW of the address with no type, which the
		// browser resolves.
		shadowOf(webView(a)).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/x-unknown", 10);
		Intent plain = next();
		assertEquals(Uri.parse(url), plain.getData());
		assertNull(plain.getType());
	}
}
