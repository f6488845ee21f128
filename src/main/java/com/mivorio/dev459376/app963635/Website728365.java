/*
 * Hosts a WebView screen that loads one of three things: a bundled asset page named in the launch
 * intent, restored back-forward state, or a start URL from resources. Link clicks are routed by
 * scheme. WebsiteViewClient tracks the current and last URL, swaps the refresh menu item for a
 * spinner during loads, and shows a retry dialog when the page being shown fails; phone, SMS,
 * mail, map, store, video and app links go to external activities. WebsiteChromeClient grows
 * database quota and turns page geolocation prompts into runtime permission requests, whose answer
 * returns through onRequestPermissionsResult under request code 1. Lifecycle callbacks pause and
 * resume the WebView and cookie syncing.
 */
package com.mivorio.dev459376.app963635;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Extends MivorioActivity and fills in its analytics, toolbar and layout hooks; the WebView built
 * in onCreate can later become null after a renderer crash, so later uses check it first.
 */
public class Website728365 extends MivorioActivity {
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Assigned in onCreate and set to null by onRenderProcessGone, which is why state saving, Back
	 * handling, refresh and the reflective calls test it first.
	 */
	WebView webView;
    // this screen's index among the top-level screens
	int appIndex = -1;
	private	int pendingState = -1;
	/**
	 * When true, SMS links skip their dedicated branch, and any scheme not matched earlier goes
	 * through the external-intent branch of handleUrl, where only web URIs stay in the WebView.
	 */
	private boolean useIntentHandler = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the spinner.
	 */
	private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether the chrome client asks
     * for location permission or denies the page at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied in onCreate to built-in zoom, zoom support, overview mode and wide viewport
     * together; the on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomSupported = true;
    /**
     * Null until onCreateOptionsMenu runs, so showRefreshItem and onPageFinished test it before
     * use.
     */
    MenuItem refreshItem;
	/**
	 * Last non-blank URL whose load started; it decides which failure earns the no-connection
	 * dialog and is the target of Retry and of the refresh item.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause, so the error dialog is not built while the screen is in
	 * the background.
	 */
	private boolean resumed;

	@Override
	protected boolean isParentReachable()
	{
		// Parent reachability is delegated to the shared checker with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the parent activities come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website728365_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 marks the index as not yet assigned.
		if (appIndex == -1)
		{
			// Looked up from AppIndexProvider once per instance; later onCreate calls on the same
			// instance keep the stored value.
			appIndex = AppIndexProvider.getIndex(this);
		}

        setToolbarTitle(R.string.Website728365_activity_title);

		// Creates the cookie sync singleton before onPageFinished, onPause and onResume call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

	    // Setup the web view
		webView = (WebView) findViewById(R.id.webView1);

		// The chrome client must be set for database quota and geolocation prompts to reach
		// WebsiteChromeClient.
		webView.setWebChromeClient(new WebsiteChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new WebsiteViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is the app's private databases directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings need Lollipop or later, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        webView.getSettings().setBuiltInZoomControls(zoomSupported);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomSupported);
        webView.getSettings().setLoadWithOverviewMode(zoomSupported);
        webView.getSettings().setUseWideViewPort(zoomSupported);

		// Open downloads with an external app
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// The download URL and MIME type go to whatever app handles ACTION_VIEW for them;
				// the user agent, content disposition and length are not used.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException anfe) {
					// No app registered for this type, fall back to opening the URL
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		// Starts empty so that a null intent or a missing extra falls through to the later
		// branches.
		String startPage = "";

		Intent intent = getIntent();
		if (intent != null)
		{
			// If we are loading a custom page, then we will have an extra saying which page to use
			startPage = intent.getStringExtra("com.mivorio.dev459376.app963635.NAVIGATION_PAGE");
		}

		if (startPage != null && !startPage.equals(""))
		{
			startPage = "file:///android_asset/Website728365" + startPage;
			webView.loadUrl(startPage);
		}
		else if (savedInstanceState != null)
		{
			// Restores the back-forward list written by onSaveInstanceState instead of loading a
			// fresh URL.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			startPage = getString(R.string.Website728365_webview_content);
			webView.loadUrl(startPage);
		}

		// Show the ad
		AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Skipped once onRenderProcessGone has destroyed and cleared the WebView.
		if (webView != null)
		{
			webView.saveState(outState);
		}
	}

    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Hold the page's pending geolocation callback and origin while a permission request or
     * rationale dialog is open.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the location request from WebsiteChromeClient; any other code, or a code 1
            // result with nothing pending, goes to the superclass.
            case 1: {
                if (this.geoCallback != null && this.geoOrigin != null) {
                    // An empty result array counts as a denial; otherwise every entry must be
                    // granted, e.g. [GRANTED, DENIED] ends the loop at the second entry with
                    // false.
                    boolean allGranted = false;

                    if (grantResults.length > 0) {
                        for (int i : grantResults) {
                            if (i == PackageManager.PERMISSION_GRANTED) {
                                allGranted = true;
                            } else {
                                allGranted = false;
                                break;
                            }
                        }
                    }

                    // Invoke the stored geolocation callback
                    this.geoCallback.invoke(this.geoOrigin, allGranted, false);
                    // Clearing both stops a later result from invoking the same callback a second
                    // time.
                    this.geoCallback = null;
                    this.geoOrigin = null;
                }
                else {
                    // Not a pending geolocation request
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Tracks navigation for the activity: it updates currentUrl, pageLoading and the refresh item,
     * while its own lastUrl remembers the last routed URL so an about:blank navigation can replay
     * it.
     */
    final class WebsiteViewClient extends WebViewClient {
        /**
         * Set by handleUrl and its launch helpers; suppressed empty loads store the null or empty
         * value here.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the WebView once its renderer is gone; returning true reports the
            // crash as handled, so later code must cope with webView being null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        private void showNoConnectionDialog(final WebView view, String urlString) {
            // Only a failure for the URL being shown opens the dialog, so errors for other
            // resources are ignored; the page becomes about:blank, which onPageStarted does not
            // record, so Retry still targets the failed URL.
            if (currentUrl != null && currentUrl.equals(urlString)) {
                view.loadUrl("about:blank");
                // Tell the user about the error
                if (resumed && !isFinishing()) {
                    // Built only while the activity is resumed and not finishing; the blank page
                    // is loaded either way.
                    AlertDialog.Builder bld = new AlertDialog.Builder(Website728365.this);
                    bld.setTitle("No Internet connection");
                    bld.setMessage("Please check your connection and try again.");
                    bld.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry reads currentUrl when the button is pressed, not when the
                                // dialog was built.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    bld.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });
                    bld.create().show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, WebResourceError error) {
            // This callback also reports subresource errors; showNoConnectionDialog filters them
            // by comparing against currentUrl.
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String urlString) {
            showNoConnectionDialog(view, urlString);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Keep track of the last loaded URL, ignoring about:blank
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // Marks the load as running and swaps the refresh item for a spinner if the menu
            // exists.
            pageLoading = true;
            showRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            pageLoading = false;
            if (refreshItem != null) {
                // A null action view brings back the plain refresh icon.
                MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            // Flushes cookies set by the page to storage after each load.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clear history of about:blanks
                view.clearHistory();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                // Suppress loading of empty URLs
                lastUrl = url;
                return true;
            }
            // Non-empty URLs share the routing used by the request-based callback below.
            final Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        private boolean launchIntentWithFallback(final String action, final Uri uri, final int errorStringRes) {

            // Recorded before launching, even if the launch then fails, so an about:blank
            // navigation can route it again.
            lastUrl = uri.toString();

            // Any exception is caught, not only a missing activity; the toast appears only for a
            // non-zero string resource, and handleUrl ignores the boolean result.
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch(Exception e) {
                // Intent handler not available
                if (errorStringRes != 0) {
                    Toast.makeText(getApplicationContext(), errorStringRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean launchIntentForScheme(final Uri uri, final String scheme) {

            lastUrl = uri.toString();

            try {
                // Like launchIntentWithFallback, but IntentLauncher builds the intent from the
                // original scheme, and failure always shows the generic no-app message.
                final Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch(Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL and false to let it load; branches
         * are tested in order, so app URIs win over every scheme check. For example, a tel link
         * opens the dialer and returns true, while an https link with useIntentHandler off reaches
         * the last branch and returns false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // Shared result for the scheme branches: each launches externally and keeps the
            // WebView on its current page.
            final boolean returnValue = true;
            final String scheme = uri.getScheme();
            String newUrl = uri.toString();

            if (UriSchemeChecker.isAppUri(uri)) {
                // custom scheme
                if (!IntentLauncher.openUri(Website728365.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return returnValue;
            }
            else if ("tel".equals(scheme)) {
                // phone call
                final Uri callUri = UriConverter.convert(UriSchemeChecker.normalizeTelUri(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
                return returnValue;
            }
            else if (!useIntentHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // SMS message
                final Uri smsUri = UriConverter.convert(uri, 5432);
                launchIntentForScheme(smsUri, scheme);
                return returnValue;
            }
            else if ("mailto".equals(scheme)) {
                // E-mail
                final Uri mailUri = UriConverter.convert(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return returnValue;
            }
            else if ("geo".equals(scheme)) {
                // map location
                final Uri mapUri = UriConverter.convert(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                return returnValue;
            }
            else if ("market".equals(scheme)) {
                // store link
                final Uri marketUri = UriConverter.convert(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return returnValue;
            }
            else if ("vnd.youtube".equals(scheme)) {
                // YouTube
                final Uri youtubeUri = UriConverter.convert(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return returnValue;
            }
            else if (useIntentHandler) {
                // other links are handed to an external app
                Uri newUri = null;
                try {
                    // A web URL returns false and is loaded inside the WebView, not
                    // externally.
                    if (UriSchemeChecker.isWebUri(uri)) {
                        // use it as-is
                        lastUrl = newUrl;
                        return false;
                    }
                    else {
                        // otherwise, unwrap it and open it externally
                        newUri = UriConverter.toExternalUri(uri);
                        newUrl = newUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), newUrl);
                        }
                        catch (ActivityNotFoundException e) {
                            // No receiver was found for the built Uri so show a friendly message to the user
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = newUrl;
                    }
                } catch (Exception e) {
                    if (UriSchemeChecker.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.formatForDisplay(UriSchemeChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                    }
                    else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                    }
                }

                return true;
            }
            else {
                // no specific handler
                if ("file:///android_asset/webkit/".equals(newUrl)) {
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(newUrl)) {
                    // re-handle or reload the last URL instead of the blank page
                    final Uri intentUri = lastUrl != null ? Uri.parse(lastUrl) : null;
                    boolean handleAgain = false;
                    if (intentUri != null) {
                        final String intentScheme = intentUri.getScheme();
                        if ("mivorio".equals(intentScheme) ||
                            "tel".equals(intentScheme) ||
                            "mailto".equals(intentScheme) ||
                            "geo".equals(intentScheme) ||
                            "market".equals(intentScheme) ||
                            "vnd.youtube".equals(intentScheme) ||
                            "sms".equals(intentScheme) ||
                            "smsto".equals(intentScheme)) {
                            handleAgain = true;
                        }
                    }
                    if (handleAgain) {
                        this.handleUrl(view, intentUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                else {
                    // Ordinary links are recorded and left for the WebView to load.
                    lastUrl = newUrl;
                    return false;
                }
            }
        }
    }

    /**
     * Handles storage quota and geolocation prompts raised by page scripts; a pending prompt
     * reaches the activity through geoCallback and geoOrigin.
     */
    final class WebsiteChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseId, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a database outgrows its quota, the new quota is twice the estimated size,
            // e.g. 3,000,000 bytes estimated gives 6,000,000.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // The page is answered at once only when both location permissions are already
                // granted; if either is missing, the callback is stored and a request or rationale
                // dialog follows.
                if (ContextCompat.checkSelfPermission(Website728365.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(Website728365.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Geolocation is enabled but we don't have the correct permissions, so try and request them
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When a rationale is due for either permission, OK sends the same request as
                    // the first-time path, while Cancel or dismissing the dialog denies the page
                    // directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website728365.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website728365.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // The user has made a previous request and declined permission

                        final String message = getString(R.string.location_permission_request);
                        // One listener serves both buttons and tells them apart by the which
                        // argument.
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website728365.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website728365.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // This is the first time we're asking the user for location permission
                        ActivityCompat.requestPermissions(Website728365.this, locationPermissions, 1);
                    }
                } else {
                    // We have the permission so invoke the callback
                    callback.invoke(origin, true, false);
                }
            }
            else {
                // Geolocation is disabled
                callback.invoke(origin, false, false);
            }
        }
    }
	
	/**
	 * Swaps the refresh button for an indeterminate progress view; has no effect before the
	 * options menu exists.
	 */
	protected final void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Captured so page callbacks can toggle the spinner; if a load is already running when the
		// menu is built, the spinner shows at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showRefreshItem();
		}
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId())
		{
		case R.id.refresh:
			if (webView != null)
			{
				// Reloads currentUrl rather than the WebView's own URL, so after an error page it
				// retries the failed address instead of about:blank; reload is used only when no
				// URL has been recorded.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
    }
	
	// Calls a no-argument WebView method by name, ignoring any failure
	private void invokeWebViewMethod(final String name) {

		if (webView != null) {
			try {
				// Looks up a public no-argument WebView method by name and calls it; a missing or
				// failing method is ignored, so the call has no effect where the method is absent.
				WebView.class.getMethod(name).invoke(webView);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}

	@Override
    public void onPause() {
		super.onPause();
		// Pauses the WebView through reflection, stops cookie syncing and clears resumed so error
		// dialogs are held back while paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
    public void onDestroy() {
		if (webView != null)
		{
			// Destroyed before the superclass teardown; the field is already null if the renderer
			// crashed earlier.
			webView.destroy();
		}
		super.onDestroy();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: the WebView resumes, cookie syncing restarts, and resumed allows error
		// dialogs again.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

	@Override
	public void onDelayedAdLoad() {
		// When the superclass signals a delayed ad load, the content ad is loaded into the same
		// layout used in onCreate.
		super.onDelayedAdLoad();
		// load the content ad
		AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
}
