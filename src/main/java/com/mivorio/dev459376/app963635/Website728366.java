/*
 * Hosts a single WebView screen that loads a bundled asset page, a restored session or a default
 * URL, and keeps the toolbar refresh spinner in step with page loading. Navigation passes through
 * WebPageClient.handleUrlScheme, which either lets the WebView load a link or hands it to another
 * app, recording each decision in lastUrl. currentUrl holds the last real page so that retry,
 * refresh and error detection all target it rather than the about:blank placeholder.
 * WebChromeHandler parks a geolocation callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. The lifecycle methods pause and resume the WebView and
 * cookie syncing, and the resumed flag gates the error dialog.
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

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website728366 extends MivorioActivity {
    /**
     * Becomes null after onRenderProcessGone destroys it, so later uses check for null first.
     */
    WebView webView;

    MenuItem refreshItem;

    /**
     * Starts at -1, which onCreate treats as "not yet looked up".
     */
    int appIndex = -1;
    private int pendingId = -1;
    /**
     * When true, the sms/smsto branch is skipped and non-web links go through the external-opening
     * branch of handleUrlScheme instead.
     */
    private boolean externalSchemeHandling = false;
    private boolean loading = false;

    /**
     * Last page URL started in the WebView, excluding about:blank; read by the error dialog, its
     * Retry button and the refresh menu item.
     */
    private String currentUrl;

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * True between onResume and onPause, so the no-connection dialog is only shown while the
     * activity is in the foreground.
     */
    private boolean resumed;

    /**
     * Pending geolocation answer saved while the runtime permission request is in flight, together
     * with geoOrigin; both are cleared after onRequestPermissionsResult invokes the callback.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Requested together with request code 1, so onRequestPermissionsResult needs both to be
     * granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    final class WebPageClient extends WebViewClient {
        /**
         * Most recent URL that handleUrlScheme decided on, including links it handed to other
         * apps; the about:blank branch replays it. Starts empty, not null.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Only a failure of the main page counts: subresource errors carry other URLs and fail the
         * currentUrl comparison. The page is then swapped for about:blank so the browser's own
         * error page is not shown.
         */
        private void showNoConnectionDialog(final WebView view, String failingUrl) {
            if( currentUrl != null && currentUrl.equals(failingUrl))
            {
                view.loadUrl("about:blank");

                // Showing a dialog while paused or finishing could attach it to a window that is
                // going away, so it is skipped then.
                if(resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website728366.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reads currentUrl when tapped, not when the dialog was built.
                            if(currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        /**
         * Destroys the dead WebView and nulls the field; returning true tells the system the crash
         * was handled so the app process is not killed with it.
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if(webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeps currentUrl on the real page when the error path swaps in about:blank, so Retry
            // and refresh still reload the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Removing the action view stops the spinner that onPageStarted set.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            // Pushes cookies from memory to storage after each page; needs the instance created in
            // onCreate.
            CookieSyncManager.getInstance().sync();
            // Dropping history once the blank placeholder loads means back presses cannot land on
            // earlier pages or the blank one; onKeyDown then falls through to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showNoConnectionDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The request-based overload is routed through the same main-page check, using the
            // request URL as a string.
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returning true cancels the WebView load and false lets it proceed.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean overridden;
            // Uri.parse cannot handle a null string
            if(url == null || url.equals("")) {
                lastUrl = url;
                overridden = true;
            } else {
                overridden = handleUrlScheme(view, Uri.parse(url));
            }
            return overridden;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Opens uri with a plain action intent; a failure to start shows errorMessageRes as a
         * toast unless it is 0. The callers here ignore the returned success flag.
         */
        private boolean startActivityForUri(String action, Uri uri, int errorMessageRes) {
            boolean success = false;

            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                success = true;
            } catch (Exception e) {
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
            }

            return success;
        }

        /**
         * Same as startActivityForUri, but the intent is built by IntentLauncher from the scheme
         * name, and failure always shows the generic "no app" toast.
         */
        private boolean startIntentFromUri(Uri uri, String schemeName) {
            boolean success = false;

            lastUrl = uri.toString();

            try {
                Intent intent = IntentLauncher.createIntent(uri, schemeName);
                startActivity(intent);
                success = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return success;
        }

        /**
         * Branches are tested in order and the first match wins, so each scheme test must stay
         * above the externalSchemeHandling branch, which would otherwise take it. Returns true
         * when the WebView must not load the URI itself.
         */
        private boolean handleUrlScheme(final WebView view, Uri intentUri) {
            boolean noExternalSchemeHandling = !externalSchemeHandling;
            String schemeName = intentUri.getScheme();
            String intentUriString = intentUri.toString();

            // App links (mivorio:) are checked before every scheme branch, so they never load in the
            // WebView whatever the other flags say.
            if(UriSchemeChecker.isAppUri(intentUri)) {
                if(!IntentLauncher.openUri(Website728366.this, intentUri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriSchemeChecker.getDisplayUrl(intentUri)),
                            Toast.LENGTH_SHORT
                    ).show();
                }
                lastUrl = intentUri.toString();
                return true;
            }

            // tel links always open the dialer with the number filled in, never place a call, and
            // are never loaded in the WebView.
            if("tel".equals(schemeName)) {
                startActivityForUri(Intent.ACTION_DIAL, UriConverter.convert(UriSchemeChecker.normalizeTelUri(intentUri), 5432), R.string.dialer_not_available);
                return true;
            } else if(noExternalSchemeHandling && ("sms".equals(schemeName) || "smsto".equals(schemeName))) {
                startIntentFromUri(UriConverter.convert(intentUri, 5432), schemeName);
                return true;
            } else if("mailto".equals(schemeName)) {
                startActivityForUri(Intent.ACTION_VIEW, UriConverter.convert(intentUri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(schemeName)) {
                startActivityForUri(Intent.ACTION_VIEW, UriConverter.convert(intentUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }  else if("market".equals(schemeName)) {
                startActivityForUri(Intent.ACTION_VIEW, UriConverter.convert(intentUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(schemeName)) {
                startActivityForUri(Intent.ACTION_VIEW, UriConverter.convert(intentUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalSchemeHandling) {
                String intentUriToOpen = null;
                Uri convertedUri = null;
                try {
                    if (UriSchemeChecker.isWebUri(intentUri)) {
                        lastUrl = intentUriString;
                        return false;
                    }
                    convertedUri = UriConverter.toExternalUri(intentUri);
                    intentUriToOpen = convertedUri.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), intentUriToOpen);
                    } catch(ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUriToOpen;
                    return true;
                } catch(Exception e) {
                    if (UriSchemeChecker.isWebUri(intentUri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url,
                                        UriSchemeChecker.formatForDisplay(UriSchemeChecker.getDisplayUrl(intentUri))),
                                Toast.LENGTH_SHORT
                        ).show();
                        lastUrl = intentUriString;
                    } else if (convertedUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url,
                                        UriSchemeChecker.getDisplayUrl(convertedUri)
                                ),
                                Toast.LENGTH_SHORT
                        ).show();
                        lastUrl = intentUriToOpen;
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url,
                                        UriSchemeChecker.getDisplayUrl(intentUri)
                                ),
                                Toast.LENGTH_SHORT
                        ).show();
                        lastUrl = intentUriString;
                    }
                    return true;
                }
            } else if("file:///android_asset/webkit/".equals(intentUriString)) {
                return false;
            } else if("about:blank".equalsIgnoreCase(intentUriString)) {
                boolean schemeNameHandled = false;

                Uri lastUri = lastUrl != null ? Uri.parse(lastUrl) : null;
                if(lastUri != null) {
                    String lastSchemeName = lastUri.getScheme();
                    schemeNameHandled = "mivorio".equals(lastSchemeName) || "tel".equals(lastSchemeName) || "mailto".equals(lastSchemeName) || "geo".equals(lastSchemeName) || "market".equals(lastSchemeName) || "vnd.youtube".equals(lastSchemeName) || "sms".equals(lastSchemeName) || "smsto".equals(lastSchemeName);
                }
                if(schemeNameHandled) {
                    handleUrlScheme(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Any other URI is recorded and loaded normally by the WebView.
            lastUrl = intentUriString;

            return false;
        }
    }

    final class WebChromeHandler extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants double the page's estimate, for example an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is denied at once without asking the user.
            if(geolocationEnabled) {
                int fineLocationPermission = ContextCompat.checkSelfPermission(Website728366.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationPermission = ContextCompat.checkSelfPermission(Website728366.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                if(fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already held, so the origin is allowed; the last
                    // argument false means the answer is not remembered.
                    callback.invoke(origin, true, false);
                } else {
                    // Saved so that the dialog listeners and onRequestPermissionsResult can answer
                    // the page later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // The rationale dialog is shown only when the system says so; declining or
                    // cancelling it denies the origin, while OK starts the same request as the
                    // else branch.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website728366.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website728366.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website728366.this, locationPermissions, 1);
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
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website728366.this);
                        Dialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
                        dialog.show();
                    } else {
                        ActivityCompat.requestPermissions(Website728366.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Request code 1 matches the geolocation requests; any other result, or one with no pending
     * callback, goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean hasPermissions = true;
            // An empty result array, as when the request is interrupted, counts as denied;
            // otherwise every permission must be granted.
            if(grantResults.length > 0) {
                for(int grantResult : grantResults) {
                    if(grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasPermissions = false;
                        break;
                    }
                }
            } else {
                hasPermissions = false;
            }
            geoCallback.invoke(geoOrigin, hasPermissions, false);
            // Clearing the fields stops a later result with code 1 from invoking the same callback
            // again.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website728366_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Sets up the WebView and chooses the first page: a valid asset page from the intent extra,
     * else the saved state, else the default URL resource.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The index is looked up only while appIndex still holds its -1 default.
        if(appIndex == -1) {
            appIndex = AppIndexProvider.getIndex(this);
        }

        setToolbarTitle(R.string.Website728366_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed http/https content is loaded in compatibility mode and
        // third-party cookies are accepted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all five zoom and viewport settings; the on-screen zoom buttons stay
        // hidden, leaving pinch zoom only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app that can view the URL with its MIME type; if none exists,
        // the URL is opened generically instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch(ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();

        if(intent != null) {
            // getStringExtra may return null, which the null check on the next condition handles.
            navigationPage = intent.getStringExtra("com.mivorio.dev459376.app963635.NAVIGATION_PAGE");
        }
        if(navigationPage != null && !navigationPage.equals("") && isAssetUrl("file:///android_asset/Website728366" + navigationPage)) {
            webView.loadUrl("file:///android_asset/Website728366" + navigationPage);
        } else if(savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            String defaultUrl = getString(R.string.Website728366_webview_content);
            webView.loadUrl(defaultUrl);
        }

        LinearLayout adListContainer = findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adListContainer, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Takes the URL's path, turns backslashes into slashes and resolves it to a canonical path,
     * then accepts it only if the result stays under /android_asset/. For example,
     * "/android_asset/Website728366/../x" becomes "/android_asset/x" and is accepted, while
     * "/android_asset/Website728366/../../data" becomes "/data" and is rejected. A missing path or
     * an IOException counts as not an asset.
     */
    private static boolean isAssetUrl(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        try {
            String canonical = new File(path.replace('\\', '/')).getCanonicalPath();
            return canonical.startsWith("/android_asset/");
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView can be null after a renderer crash, in which case there is no state to save.
        if(webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Swaps the refresh item for an indeterminate progress view; does nothing before the menu is
     * created.
     */
    protected final void startRefreshAnimation() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history and reaches the activity only when there is
        // none.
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
    public void onStop() {
        super.onStop();
    }

    // Invokes a no-argument WebView method by name; missing methods are ignored
    private void callWebViewMethod(String name) {
        // Called from onPause and onResume with those method names; failures inside the invoked
        // method are also swallowed.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The page may have started loading before the menu existed, so the spinner is started
        // here if a load is still running.
        refreshItem = menu.findItem(R.id.refresh);
        if(loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl rather than calling reload means refresh after the
                // about:blank swap returns to the real page instead of reloading the blank one.
                if(currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing, then clears resumed so that no error dialog is
        // shown while in the background.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the superclass teardown; it is skipped if a renderer
        // crash has already destroyed it.
        if(webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause in reverse order, setting resumed only after the WebView and cookie
        // syncing are running again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content banner into the same container and placement that onCreate uses.
        LinearLayout adListContainer = findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adListContainer, AdConfig.AdPlacement.CONTENT);
    }
}
