/*
 * Hosts a WebView screen that shows either a bundled asset page, restored state or a page URL
 * taken from a string resource, and routes taps on non-web links to other apps through intents.
 * onCreate configures the WebView and attaches ChromeClient and PageClient; PageClient decides
 * link by link whether to load in place or launch an intent, and it records lastUrl and currentUrl
 * so blank pages, retries and refreshes can reload the right address. ChromeClient answers
 * geolocation prompts, parking the callback in pendingGeoCallback until onRequestPermissionsResult
 * gets request code 1. Lifecycle methods pause and resume the WebView and cookie syncing, and they
 * maintain the resumed flag that gates the error dialog.
 */
package com.mivorio.dev459376.app963635;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import java.lang.reflect.Method;

public class Website728363 extends MivorioActivity {

	/**
	 * Set in onCreate, but reset to null by onRenderProcessGone, which is why later uses check for
	 * null first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so progress updates requested before then are
	 * skipped and reapplied there if a page is still loading.
	 */
	MenuItem refreshItem;
    /**
     * The last non-blank URL whose load started. The error dialog reacts only to failures of this
     * URL, and Retry and the refresh item reload it.
     */
    private String currentUrl;
	/**
	 * True between onResume and onPause; showErrorDialog shows its dialog only while this is true.
	 */
	private boolean resumed;

    @Override
	protected boolean isParentReachable() {
		// Delegates to the shared static parentChecker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website728363_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	/**
	 * -1 marks the index as not yet fetched, so onCreate asks AppIndexProvider only once per
	 * instance.
	 */
	int appIndex = -1;

	@Override 
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(appIndex == -1) {
			appIndex = AppIndexProvider.getIndex(this);
		}

        setToolbarTitle(R.string.Website728363_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished later reach through
        // getInstance, so it must exist before those callbacks run.
        CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		ChromeClient client = new ChromeClient();
		webView.setWebChromeClient(client);
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Storage path is built from the package name, e.g. a package "a.b" gives
		// "/data/data/a.b/databases/".
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies exist only from API 21, hence the version
		// guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

        // One zoomEnabled flag drives four settings together, while the on-screen zoom buttons
        // stay hidden in every case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that can view the URL with its MIME type; if none
		// exists, IntentLauncher.openUrl is tried instead.
		webView.setDownloadListener(new DownloadListener() {   
			public void onDownloadStart(String url, String userAgent,   
					String contentDisposition, String mimetype,   
					long contentLength) { 
				Intent i = new Intent(Intent.ACTION_VIEW); 
				i.setDataAndType(Uri.parse(url), mimetype); 
				try {
					startActivity(i); 
				} catch(ActivityNotFoundException e) {
					IntentLauncher.openUrl(Website728363.this.webView.getContext(),url);
				}
			}   
		});

        String navigationPage = "";
		Intent intent = this.getIntent();
		if(intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev459376.app963635.NAVIGATION_PAGE");
		}
		if(navigationPage != null && !navigationPage.equals("")) {
			String sourceFile = "file:///android_asset/Website728363" + navigationPage;
			webView.loadUrl(sourceFile);
		} else {
			if(savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website728363_webview_content));
			}
		}
		
        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView may already be gone after a renderer crash, so state is saved only when it
		// still exists.
		if(webView != null) {
			webView.saveState(outState);
		}
	}
	
	/**
	 * Holds a geolocation request that is waiting on a runtime permission decision; both fields
	 * are read together when the answer arrives.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches the requestPermissions calls in ChromeClient, and any other
		// result is passed to the superclass.
		if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean permitted = true;
			// Access is granted only if every entry is granted: [GRANTED, DENIED] gives false, and
			// an empty result array also counts as denied.
			if(grantResults.length > 0) {
				for(int result : grantResults) {
					if(result != PackageManager.PERMISSION_GRANTED) {
						permitted = false;
						break;
					}
				}
			} else {
				permitted = false;
			}
			// The final false tells WebView not to remember the decision, so the origin is asked
			// again next time; the pending fields are then cleared.
			pendingGeoCallback.invoke(pendingGeoOrigin, permitted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Swaps the refresh button for an indeterminate progress view; onPageFinished sets the action
	 * view back to null.
	 */
	protected final void updateRefreshIndicator() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}
	
    final class ChromeClient extends WebChromeClient {
    	@Override public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		// Grants twice the size the page estimated, e.g. an estimate of 5 MB yields a 10 MB
    		// quota.
    		quotaUpdater.updateQuota(estimatedSize * 2);
    	}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Only if the feature flag is on and both fine and coarse location are already granted
			// does the page get location at once; otherwise the runtime permission flow starts.
			if(geolocationEnabled) {
				if(ContextCompat.checkSelfPermission(Website728363.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Website728363.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored so the dialog listeners or onRequestPermissionsResult can answer the
					// page later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When Android advises a rationale, a dialog explains it first: OK requests
					// the permissions, while Cancel or dismissing the dialog denies the page.
					if(ActivityCompat.shouldShowRequestPermissionRationale(Website728363.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website728363.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// Returns without answering the callback because the
										// answer comes later in onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Website728363.this, locationPermissions, 1);
										return;

									case Dialog.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						AlertDialog.Builder alert = new AlertDialog.Builder(Website728363.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, buttonListener)
								.setNegativeButton(android.R.string.cancel, buttonListener)
								.setOnCancelListener(cancelListener);
						alert.create().show();
					} else {
						ActivityCompat.requestPermissions(Website728363.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
    }
    
	final class PageClient extends WebViewClient {
		
		/**
		 * The URL most recently handled, dispatched or allowed by this client; the about:blank
		 * branch of handleUrl reuses it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys the WebView and drops the reference after its renderer dies; returning true
			// reports the crash as handled, so the app process is not killed.
			if(webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showErrorDialog(final WebView view, String url) {
			// Only a failure of the main page URL triggers this, so failing sub-resources are
			// ignored. The page is replaced by about:blank, which onPageStarted does not store as
			// currentUrl, so Retry still targets the failed page.
			if(currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				// The dialog is skipped when the activity is paused or finishing, because it could
				// not be shown reliably then.
				if(resumed && !isFinishing()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(Website728363.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");
					alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
                            if(currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					alert.create().show();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Pre-API-23 error callback; both overloads funnel into showErrorDialog.
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showErrorDialog(view, request.getUrl().toString());
		}

		@Override 
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked by returning true and is still recorded as lastUrl.
			if(url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Returns true when the link was consumed and false to let the WebView load it. The checks
		 * run in order, so in fallback mode every URL not matched by an earlier scheme is handled
		 * by the fallback branch, and the asset and about:blank checks are reached only when
		 * fallback is off.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			String scheme = url.getScheme(); 
			String urlString = url.toString();
			if (UriSchemeChecker.isAppUri(url)) {
				// App URIs are always consumed; a failed launch just shows a toast with the
				// display form of the URL.
				if (!IntentLauncher.openUri(Website728363.this, url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				startIntent(Intent.ACTION_DIAL, UriConverter.convert(UriSchemeChecker.normalizeTelUri(url), 5432), R.string.dialer_not_available);
				return true;
			} else if(!useFallbackHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri convertedUri = UriConverter.convert(url, 5432);
				startIntentFromUri(convertedUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriConverter.convert(url, 5418), R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriConverter.convert(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriConverter.convert(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriConverter.convert(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if(useFallbackHandling) {
				Uri convertedUrl = null;
				try {
					if(UriSchemeChecker.isWebUri(url)) {
						lastUrl = urlString;
						return false;
					} else {
						convertedUrl = UriConverter.toExternalUri(url);
						try {
							IntentLauncher.openUrl(view.getContext(), convertedUrl.toString());
						} catch (ActivityNotFoundException anf) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = convertedUrl.toString();
						return true;
					}
				} catch (Exception e) {
					// The toast depends on how far handling got: a web URI shows its formatted
					// display URL, a non-null convertedUrl means conversion succeeded and opening
					// failed, and otherwise the original URL is shown.
					if(UriSchemeChecker.isWebUri(url)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.formatForDisplay(UriSchemeChecker.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					} else if(convertedUrl != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.getDisplayUrl(convertedUrl)), Toast.LENGTH_SHORT).show();
						lastUrl = convertedUrl.toString();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
				}
				return true;
			}else if("file:///android_asset/webkit/".equals(url.toString())) {
				return false;
			} else if("about:blank".equalsIgnoreCase(url.toString())) {
				// Re-dispatch the previous link if it was one handled outside the WebView
				Uri lastUri = lastUrl != null ? Uri.parse(lastUrl) : null;
				// Only a lastUrl whose scheme is one of the externally handled ones is
				// re-dispatched through handleUrl, e.g. a previous "tel:" link reopens the dialer;
				// any other lastUrl is simply loaded in the WebView again.
				boolean restore = false;
				if(lastUri != null) {
					String lastScheme = lastUri.getScheme();
					boolean convertible = false;
					if("mivorio".equals(lastScheme)
						|| "tel".equals(lastScheme)
						|| "mailto".equals(lastScheme)
						|| "geo".equals(lastScheme)
						|| "market".equals(lastScheme)
						|| "vnd.youtube".equals(lastScheme)
						|| "sms".equals(lastScheme)
						|| "smsto".equals(lastScheme)) convertible = true;
					if(convertible) restore = true;
				}
				if(restore) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Every remaining URL is recorded and left for the WebView to load.
			lastUrl = urlString;
			return false;
		}
		
		private boolean startIntent(String intentAction, Uri uri, int errorMessage) {
			// lastUrl is recorded before launching, so the about:blank branch can re-dispatch the
			// link even if the launch fails. An errorMessage of 0 suppresses the toast.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(intentAction, uri);
				Website728363.this.startActivity(intent);
				return true;
			} catch(Exception e) {
				if(errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
		
		private boolean startIntentFromUri(Uri uri, String schemeForChooser) {
			// The intent is built by IntentLauncher.createIntent from the URI and scheme, and any
			// launch failure shows a generic toast.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(uri, schemeForChooser);
				Website728363.this.startActivity(intent);
				return true;
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so currentUrl keeps the real page that refresh and Retry
			// should reload.
			if(!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			updateRefreshIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if(refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			// Cookies are flushed after every page finishes loading.
			CookieSyncManager.getInstance().sync();
			// Once the blank error page loads, history is cleared, so canGoBack becomes false and
			// the back key leaves the screen instead of stepping through earlier pages.
			if(url.equals("about:blank")) {
				view.clearHistory();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks WebView history while possible, and otherwise falls back to the default
		// behaviour.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		this.refreshItem = menu.findItem(R.id.refresh);
		// A load may have started before the menu existed, so the progress view is applied here if
		// a page is still loading.
		if(this.pageLoading) {
			updateRefreshIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.refresh:
				if(webView != null) {
					// Loading currentUrl instead of calling reload means a page that failed into
					// about:blank is fetched again rather than the blank page.
					if(currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused through reflection before cookie syncing stops and resumed is
		// cleared.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onDestroy() {
		if(webView != null) {
			// Skipped if onRenderProcessGone already destroyed the WebView.
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause by resuming the WebView and cookie syncing, and it sets resumed so error
		// dialogs may show again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@SuppressWarnings("rawtypes")
	private void invokeWebViewMethod(String methodName) {
		if(webView != null) {
			Method m;
			try {
				m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
				//do nothing
			} catch (IllegalAccessException e) {
				//do nothing
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to restore the
	 * progress view.
	 */
	private boolean pageLoading = false;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the banner load done in onCreate for the same content slot.
		AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	/**
	 * These flags are fixed by their initializers, since no method here reassigns them; they
	 * select the geolocation, zoom and link-routing branches above.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Static, so one checker instance is shared by all instances of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private boolean useFallbackHandling = false;

}
