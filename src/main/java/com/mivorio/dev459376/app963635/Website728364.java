/*
 * Hosts one WebView screen and hands non-web links off to other apps. At creation it loads, in
 * this order of preference, a bundled asset page named by an intent extra, a saved WebView state,
 * or a default URL from resources. PageClient records the current and last URL, routes link clicks
 * by scheme through handleUrl, and when the current page fails it blanks the view and offers a
 * retry dialog. ChromeClient relays site geolocation prompts to the runtime permission flow, and
 * onRequestPermissionsResult answers them through the shared locationCallback and locationOrigin
 * fields. Lifecycle callbacks pause and resume the WebView and cookie syncing and keep the resumed
 * flag that gates the dialog.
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
import android.view.MenuInflater;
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

public class Website728364 extends MivorioActivity {

    /**
     * Starts at -1 so onCreate asks AppIndexProvider for the index only when nothing has set it
     * yet.
     */
    int appIndex = -1;

    private int pendingRequestCode = -1;

    MenuItem refreshItem;

    /**
     * With its false default, handleUrl sends sms and smsto through launchIntentForScheme, and
     * unknown schemes fall to the asset and about:blank checks instead of the external-open path.
     */
    private boolean customSchemeHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so that a
     * menu built in the middle of a load still shows the progress view.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient. While it is false, every site prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the four zoom and viewport settings together in onCreate. The on-screen zoom controls
     * stay hidden whatever its value.
     */
    private boolean zoomEnabled = true;

    /**
     * URL of the last page load that was not about:blank. Refresh and the offline dialog's Retry
     * reload it, and showOfflineDialog compares failing URLs against it.
     */
    private String currentUrl;
    WebView webView;
    /**
     * True between onResume and onPause. The offline dialog is built only while it is true, so no
     * dialog goes up over a paused activity.
     */
    private boolean resumed;

    /**
     * Holds a site's geolocation request while a permission request or rationale dialog is open.
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (appIndex == -1) {
            appIndex = AppIndexProvider.getIndex(this);
        }

        setToolbarTitle(R.string.Website728364_activity_title);

        // The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content and third-party-cookie settings exist only from Lollipop, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView does not save downloads itself. The URL is offered to any app that views its
        // MIME type, and if no such app exists IntentLauncher.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String startPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // An absent extra gives null, which the next check treats the same as an empty string.
            startPage = intent.getStringExtra("com.mivorio.dev459376.app963635.NAVIGATION_PAGE");
        }

        if (startPage != null && !startPage.equals("")) {
            String url = "file:///android_asset/Website728364" + startPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website728364_webview_content));
        }

        // onDelayedAdLoad repeats this exact call into the same container.
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the WebView history lets onCreate restore it when no start-page extra is given.
        // Saving is skipped once a renderer crash has nulled webView.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Access is granted only if at least one result came back and every result is GRANTED, so
        // an empty array from an interrupted request denies it. Other request codes, or code 1
        // with nothing pending, go to the superclass.
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
            boolean allowed = false;
            if (grantResults.length > 0) {
                allowed = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }

            // Passing false as the third argument means WebView does not retain the choice, so the
            // site asks again the next time.
            locationCallback.invoke(locationOrigin, allowed, false);
            locationCallback = null;
            locationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Declared as an inner class so it can read geolocationEnabled and write the activity's
     * pending-location fields.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalQuotaUsed, WebStorage.QuotaUpdater quotaUpdater) {
            // Doubles the estimate, so a database estimated at 5 MB is given a 10 MB quota. The
            // current quota and total usage play no part.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Grants at once when both permissions are already held. Otherwise it parks the
            // callback and either requests the permissions directly or first shows a rationale
            // dialog.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website728364.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website728364.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before the request so the later result can answer this origin. A
                    // second prompt that arrives before the result replaces the stored values.
                    locationCallback = callback;
                    locationOrigin = origin;
                    // The rationale is shown when the system asks for one for either permission.
                    boolean needsRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                            Website728364.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(
                            Website728364.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (!needsRationale) {
                        ActivityCompat.requestPermissions(Website728364.this,
                                locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website728364.this,
                                                locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Backing out of the dialog without pressing a button counts as a denial,
                        // so the page is not left waiting for an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website728364.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Tracks navigation for the activity. lastUrl remembers the most recent link routed through
     * handleUrl, so that a return to about:blank can replay or reload it.
     */
    final class PageClient extends WebViewClient {

        String lastUrl = "";

        /**
         * A WebView is unusable after its renderer dies, so it is destroyed and set to null.
         * Returning true reports the crash as handled, and the lifecycle and menu methods check
         * webView for null before using it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showOfflineDialog(final WebView view, String failingUrl) {
            // Only failures of the page being shown count. Subresources such as images have other
            // URLs and are ignored here.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // onPageStarted skips about:blank, so currentUrl keeps the failed URL.
                // onPageFinished then clears history, so Back cannot land on the blank page.
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website728364.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                // This reloads the failed page, because blanking the view did not
                                // overwrite currentUrl.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {

            showOfflineDialog(view, failingUrl);

        }

        /**
         * Both error callbacks lead to showOfflineDialog. This overload takes the failing URL from
         * the request.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(final WebView view, final WebResourceRequest request,
                                    WebResourceError error) {
            String failingUrl = request.getUrl().toString();

            showOfflineDialog(view, failingUrl);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
        
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }
        
        /**
         * about:blank is excluded so that blanking a failed page leaves currentUrl pointing at the
         * real page for refresh and Retry.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            updateRefreshItem();
        }

        /**
         * Clearing the action view restores the refresh item's icon. Cookies are then flushed to
         * storage.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
            
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * A null or empty URL is recorded in lastUrl and cancelled by returning true. Any other
         * URL is parsed and routed through handleUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
            
            lastUrl = url;
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            Uri url = request.getUrl();
            return handleUrl(view, url);
        }

        /**
         * Records the URI before the attempt, so it is kept even if launching fails. Returns
         * whether an activity started, and shows errorMessage as a toast on any exception unless
         * it is 0. Callers in handleUrl ignore the result and return true either way.
         */
        private boolean launchIntentWithAction(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Like launchIntentWithAction, but IntentLauncher builds the intent for the scheme, and
         * failure always shows the no-app message.
         */
        private boolean launchIntentForScheme(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the WebView must not load the URI itself. App URIs go to
         * IntentLauncher.openUri, tel opens the dialer, and mailto, geo, market and vnd.youtube
         * open ACTION_VIEW. sms and smsto use a scheme-specific intent. Each is first passed
         * through UriConverter.convert with the constant shown in its branch.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriSchemeChecker.isAppUri(uri)) {
                if (!IntentLauncher.openUri(Website728364.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is normalized before conversion. ACTION_DIAL only fills in the
                // dialer and does not place the call.
                Uri telUri = UriConverter.convert(UriSchemeChecker.normalizeTelUri(uri), 5432);
                launchIntentWithAction(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri processedUri = UriConverter.convert(uri, 5432);
                launchIntentForScheme(processedUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri processedUri = UriConverter.convert(uri, 5418);
                launchIntentWithAction(Intent.ACTION_VIEW, processedUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri processedUri = UriConverter.convert(uri, 5418);
                launchIntentWithAction(Intent.ACTION_VIEW, processedUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri processedUri = UriConverter.convert(uri, 5432);
                launchIntentWithAction(Intent.ACTION_VIEW, processedUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri processedUri = UriConverter.convert(uri, 5383);
                launchIntentWithAction(Intent.ACTION_VIEW, processedUri, R.string.no_app_found_to_open_url);
                return true;
            } else {
                // Web URIs stay in the WebView. Other URIs are rewritten by
                // UriConverter.toExternalUri and opened outside the app. A missing viewer is
                // reported by a toast, and navigation is still consumed.
                if (customSchemeHandling) {
                    String processedUrl = null;
                    Uri processedUri = null;
                    try {
                        boolean openInApp = UriSchemeChecker.isWebUri(uri);
                        if (openInApp) {
                            lastUrl = url;
                            return false;
                        }

                        processedUri = UriConverter.toExternalUri(uri);
                        processedUrl = processedUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), processedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = processedUrl;
                        return true;
                    } catch (Exception e) {
                    }

                    // Reached only when the block above threw. The toast names the best URL known:
                    // the formatted original for web URIs, the converted URI if conversion had
                    // finished, and otherwise the original.
                    if (UriSchemeChecker.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.formatForDisplay(UriSchemeChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT)
                                .show();
                        lastUrl = url;
                    } else if (processedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.getDisplayUrl(processedUri)), Toast.LENGTH_SHORT)
                                .show();
                        lastUrl = processedUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    return true;
                } else {
                    // The webkit asset directory loads normally and leaves lastUrl unchanged.
                    if ("file:///android_asset/webkit/".equals(url)) {
                        return false;
                    } else if ("about:blank".equalsIgnoreCase(url)) {
                        // Coming back from a handed-off scheme: handle it again or reload the last page
                        Uri lastUri = lastUrl != null ? Uri.parse(lastUrl) : null;
                        // This scheme list must match the schemes that handleUrl hands off; a
                        // scheme missing here is reloaded in the WebView instead. For example, a
                        // lastUrl of tel:123 runs the dialer path again, while an ordinary page
                        // URL is loaded again.
                        boolean handleAgain = false;
                        if (lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            if ("mivorio".equals(lastScheme) ||
                                "tel".equals(lastScheme) ||
                                "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) ||
                                "market".equals(lastScheme) ||
                                "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) ||
                                "smsto".equals(lastScheme)) {
                                handleAgain = true;
                            }
                        }

                        if (handleAgain) {
                            handleUrl(view, lastUri);
                        } else {
                            view.loadUrl(lastUrl);
                        }
                        return true;
                    }

                    // Ordinary page links are recorded and then left to the WebView by returning
                    // false.
                    lastUrl = url;
                    return false;
                }
            }
        }
    }

    /**
     * Swaps the refresh item for an indeterminate progress layout, which onPageFinished undoes. It
     * does nothing until the menu exists, which is why onCreateOptionsMenu applies it again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. It falls through to the default handling only when
        // there is nothing to go back to or the WebView is gone.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can switch this item between its icon and the progress view.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl rather than calling reload means that after a failure has
                    // blanked the view, refresh loads the failed page instead of about:blank.
                    // reload is used only before any page has started.
                    if (currentUrl != null) {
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
        // Pauses the WebView and stops cookie syncing. Clearing resumed blocks the offline dialog
        // until onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the activity is torn down. This is skipped if a renderer
        // crash already destroyed it.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause. Setting resumed allows the offline dialog again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String method) {
        // getMethod finds only public methods that take no arguments, such as onPause and onResume
        // here.
        if (webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Runs the same banner load as onCreate, into the same container.
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource as the toolbar title, so analytics and the screen agree.
        return getString(R.string.Website728364_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent candidates come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
}
