/*
 * Hosts a single WebView page in a toolbar activity and decides, link by link, whether the page or
 * another app opens each URI. onCreate configures the WebView and chooses the first page: an asset
 * path from an intent extra, saved history, or a start URL from resources. WebClient sends dial,
 * mail, map, market, video, SMS and app links to outside apps through intents, and lets other URLs
 * load in place. It shares state with the activity: lastUrl drives error retry and refresh,
 * loading drives the refresh spinner, and visible gates dialogs. ChromeClient holds geolocation
 * callbacks in the pending fields until onRequestPermissionsResult answers them.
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
import java.lang.reflect.Method;

public class Website732408 extends MivorioActivity
{
  /**
   * Created in onCreate and set to null after the render process dies, which is why every later
   * use checks it for null first.
   */
  WebView webView;

  /**
   * Stays null until onCreateOptionsMenu runs, so the spinner methods must allow for a page that
   * starts loading before the menu exists.
   */
  MenuItem refreshItem;

  /**
   * Last main-frame URL that began loading, never about:blank. The error dialog compares failures
   * against it, and both Retry and the refresh item reload it.
   */
  private String lastUrl;
  /**
   * True between onResume and onPause. The connection error dialog is shown only while it is set.
   */
  private boolean visible;
  int appIndex = -1;
  private int fallbackIndex = -1;
  /**
   * When true, handleUrlLoading sends every non-web URI that no fixed scheme matched to an outside
   * app, and sms/smsto links take that path too instead of their own branch.
   */
  private boolean customSchemeHandling = false;
  /**
   * True from onPageStarted until onPageFinished, so a menu built mid-load can still start the
   * spinner.
   */
  private boolean loading = false;
  /**
   * Controls both the WebView geolocation setting and the prompt handler. While false, every
   * site's location request is denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * Feeds the five zoom and viewport settings in onCreate together, so pinch zoom and
   * wide-viewport layout switch on or off as one.
   */
  private boolean zoomEnabled = true;

  /**
   * Request code that onRequestPermissionsResult matches to tell location results apart from
   * results the superclass handles.
   */
  private final static int LOCATION_PERMISSION_REQUEST_CODE = 1;
  private static String[] locationPermissions = new String[]{
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * Holds the WebView's geolocation callback and origin while a permission request or rationale
   * dialog is open, since the answer arrives in a later callback.
   */
  private GeolocationPermissions.Callback pendingLocationCallback = null;
  private String pendingLocationOrigin = null;

  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Website732408_activity_title);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // -1 means no index yet; it is looked up only then.
    if (appIndex == -1)
    {
      appIndex = AppIndexProvider.getIndex(this);
    }
    setToolbarTitle(R.string.Website732408_activity_title);

    // Created first because onPageFinished, onPause and onResume call
    // CookieSyncManager.getInstance, which requires an existing instance.
    CookieSyncManager.createInstance(this);

    webView = (WebView)findViewById(R.id.webView1);

    webView.setWebChromeClient(new ChromeClient());

    // The setting is applied only when the flag is on; otherwise the WebView keeps its default.
    if (geolocationEnabled) { webView.getSettings().setGeolocationEnabled(true); }
    webView.setWebViewClient(new WebClient());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    // Both calls exist only from API 21. They let https pages load some http content and accept
    // cookies from other domains.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    // Plugin state is set only above API level 7.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
    {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Built-in zoom is tied to zoomEnabled, but the on-screen zoom buttons are always hidden,
    // leaving pinch zoom.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // A download opens as a VIEW intent with the server's MIME type. If no app handles that type,
    // IntentLauncher.openUrl gets the bare URL as a fallback.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent,
                                  String contentDisposition, String mimeType,
                                  long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimeType);
        try
        {
          startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
          IntentLauncher.openUrl(webView.getContext(), url);
        }
      }
    });

    String navigationTarget = "";
    Intent intent = getIntent();
    if(intent != null)
    {
      navigationTarget = intent.getStringExtra("com.mivorio.dev459376.app963635.NAVIGATION_PAGE");
    }
    if (navigationTarget == null || navigationTarget.equals("")){
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Website732408_webview_content));
      }
    } else {
      String path = "file:///android_asset/Website732408" + navigationTarget;
      webView.loadUrl(path);
    }

    // Loads the content ad into its layout slot. onDelayedAdLoad repeats this call.
    AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (webView != null)
    {
      // Saves the back/forward list so that onCreate can restore it when no navigation extra is
      // present.
      webView.saveState(outState);
    }
  }

  /**
   * Supplies the WebView's navigation, error and link-routing callbacks. It reads and writes the
   * activity's lastUrl, loading and refreshItem fields.
   */
  final class WebClient extends WebViewClient
  {
    // Last URL handled by the URL override logic
    String lastHandledUrl = "";

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
      // The dead WebView is destroyed and the field is set to null. Returning true reports the
      // crash as handled, and the null checks elsewhere keep later calls off the dead view.
      if (webView != null)
      {
        webView.destroy();
        webView = null;
      }

      // Return true so the app doesn't crash if this occurs
      return true;
    }


    /**
     * Acts only when the failing URL is the page in lastUrl, so failed subresources are ignored.
     * It loads about:blank over the error page and shows the dialog only while the activity is
     * visible and not finishing. lastUrl survives the blank page, so Retry reloads the failed
     * address.
     */
    private void showConnectionErrorDialog(final WebView view, String failingUrl)
    {
      if (lastUrl != null && lastUrl.equals(failingUrl)) {
        view.loadUrl("about:blank");

        if (visible && !isFinishing())
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(Website732408.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (lastUrl != null)
              {
                view.loadUrl(lastUrl);
              }
            }
          });

          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });

          builder.create().show();
        }
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // about:blank is skipped so that the placeholder page loaded after an error does not replace
      // the URL that Retry and refresh need.
      if (!url.equals("about:blank")) {
        lastUrl = url;
      }

      loading = true;
      startRefreshAnimation();
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
      loading = false;
      if (refreshItem != null)
      {
        // Removing the action view brings back the plain refresh icon in place of the progress
        // layout.
        MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
      }

      // Writes cookies from this page load to storage.
      CookieSyncManager.getInstance().sync();

      // Clear any about:blank history
      if (url.equals("about:blank")) { view.clearHistory(); }
    }

    /**
     * Both error callbacks, the older one and the request-based one, route into the same dialog
     * logic using the failing URL.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      showConnectionErrorDialog(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
    {

      showConnectionErrorDialog(view, request.getUrl().toString());
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * Newer API levels deliver a request object. Both overloads end in handleUrlLoading, except
     * for a null or empty string URL.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return handleUrlLoading(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is recorded and blocked before Uri.parse is reached.
      if (url == null || url.equals("")) { lastHandledUrl = url; return true; }
      return handleUrlLoading(view, Uri.parse(url));
    }

    /**
     * Records the URI before the attempt so that a later about:blank can replay it. Any exception
     * shows the given toast unless the resource id is 0, and returns false. The callers in
     * handleUrlLoading ignore the result and still return true.
     */
    private boolean launchIntentForUri(String action, Uri uri, int errorMessageResId) {
      lastHandledUrl = uri.toString();

      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception ex) {
        // Failed to start the intent.
        if (errorMessageResId != 0) {
          Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Works like launchIntentForUri, but IntentLauncher builds the intent from the URI and scheme,
     * and a failure always shows the same toast.
     */
    private boolean openUriWithIntent(Uri loadUri, String scheme)
    {
      lastHandledUrl = loadUri.toString();

      try {
        Intent intent = IntentLauncher.createIntent(loadUri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception ex) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Returns true when the URI was handled outside the WebView or dropped, and false to let the
     * WebView load it. Order matters: app links (mivorio:) first, then the fixed schemes, then the
     * customSchemeHandling catch-all, then ordinary URLs.
     */
    private boolean handleUrlLoading(WebView view, final Uri loadUri)
    {
      String scheme = loadUri.getScheme();

      String urlToLoad = loadUri.toString();
      if (UriSchemeChecker.isAppUri(loadUri))
      {
        // App links always return true. A failed launch only shows a toast.
        if (!IntentLauncher.openUri(Website732408.this, loadUri))
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.getDisplayUrl(loadUri)), Toast.LENGTH_SHORT).show();
        }
        lastHandledUrl = loadUri.toString();
        return true;
      }

      if ("tel".equals(scheme))
      {
        // The tel URI is normalized before conversion. ACTION_DIAL only fills in the dialer and
        // does not place the call.
        Uri loadUriConverted = UriConverter.convert(UriSchemeChecker.normalizeTelUri(loadUri), 5432);
        launchIntentForUri(Intent.ACTION_DIAL, loadUriConverted, R.string.dialer_not_available);
        return true;
      }
      else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
      {
        Uri loadUriConverted = UriConverter.convert(loadUri, 5432);
        openUriWithIntent(loadUriConverted, scheme);
        return true;
      }
      else if ("mailto".equals(scheme))
      {
        Uri loadUriConverted = UriConverter.convert(loadUri, 5418);
        launchIntentForUri(Intent.ACTION_VIEW, loadUriConverted, R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme))
      {
        Uri loadUriConverted = UriConverter.convert(loadUri, 5418);
        launchIntentForUri(Intent.ACTION_VIEW, loadUriConverted, R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme))
      {
        Uri loadUriConverted = UriConverter.convert(loadUri, 5432);
        launchIntentForUri(Intent.ACTION_VIEW, loadUriConverted, R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme))
      {
        Uri loadUriConverted = UriConverter.convert(loadUri, 5383);
        launchIntentForUri(Intent.ACTION_VIEW, loadUriConverted, R.string.no_app_found_to_open_url);
        return true;
      }
      else if (customSchemeHandling)
      {
        // Stays null if toExternalUri throws. The failure toast then shows the original URI instead of
        // the converted one.
        Uri loadUriConverted = null;
        try
        {
          // URIs flagged by isWebUri are recorded and left to the WebView.
          if (UriSchemeChecker.isWebUri(loadUri))
          {
            lastHandledUrl = urlToLoad;
            return false;
          }

          // toExternalUri can throw, which jumps straight to the catch, leaving loadUriConverted
          // null.
          loadUriConverted = UriConverter.toExternalUri(loadUri);

          urlToLoad = loadUriConverted.toString();
          // A missing handler only produces a toast. The link still counts as handled and is
          // recorded.
          try
          {
            IntentLauncher.openUrl(view.getContext(), urlToLoad);
          }
          catch (ActivityNotFoundException ex)
          {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }

          lastHandledUrl = urlToLoad;

          return true;
        }
        catch (Exception ex)
        {
          // Fall through and report the failure below
        }

        // On failure, the toast text comes from the converted URI when conversion succeeded, and
        // from the original otherwise. The method returns true either way, so the WebView never
        // loads the URI.
        if (UriSchemeChecker.isWebUri(loadUri))
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.formatForDisplay(UriSchemeChecker.getDisplayUrl(loadUri))), Toast.LENGTH_SHORT).show();
          lastHandledUrl = urlToLoad;
        }
        else
        {
          if (loadUriConverted != null)
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.getDisplayUrl(loadUriConverted)), Toast.LENGTH_SHORT).show();
            lastHandledUrl = urlToLoad;
          }
          else
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemeChecker.getDisplayUrl(loadUri)), Toast.LENGTH_SHORT).show();
            lastHandledUrl = urlToLoad;
          }
        }
        return true;
      }

      // The WebView's own asset page at this exact URL is always allowed to load.
      if ("file:///android_asset/webkit/".equals(urlToLoad))
      {
        return false;
      }
      else if ("about:blank".equalsIgnoreCase(urlToLoad))
      {
        Uri previousUri = lastHandledUrl != null ? Uri.parse(lastHandledUrl) : null;
        boolean known = false;
        if (previousUri != null)
        {
          String previousUriScheme = previousUri.getScheme();
          known = "mivorio".equals(previousUriScheme) ||
              "tel".equals(previousUriScheme) ||
              "mailto".equals(previousUriScheme) ||
              "geo".equals(previousUriScheme) ||
              "market".equals(previousUriScheme) ||
              "vnd.youtube".equals(previousUriScheme) ||
              "sms".equals(previousUriScheme) ||
              "smsto".equals(previousUriScheme);
        }
        if (known)
        {
          handleUrlLoading(view, previousUri);
        }
        else
        {
          view.loadUrl(lastHandledUrl);
        }
        return true;
      }
      else
      {
        // Ordinary URLs are recorded and returned as false so that the WebView loads them itself.
        lastHandledUrl = urlToLoad;
        return false;
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only a location request with a callback still waiting is consumed here. Every other request
    // code goes to the superclass.
    if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && pendingLocationCallback != null && pendingLocationOrigin != null)
    {
      boolean result = false;
      // Access is allowed only if at least one result came back and every one was granted. An
      // empty array, as after a cancelled request, counts as denied.
      if (grantResults.length > 0)
      {
        result = true;
        for (int grantResult : grantResults)
        {
          if (grantResult != PackageManager.PERMISSION_GRANTED)
          {
            result = false;
            break;
          }
        }
      }

      // The final false asks the WebView not to remember the decision, so the origin is asked
      // again next time. The pending fields are then cleared for the next prompt.
      pendingLocationCallback.invoke(pendingLocationOrigin, result, false);
      pendingLocationCallback = null;
      pendingLocationOrigin = null;
    }
    else
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Handles the page's geolocation prompts and database quota requests for the WebView.
   */
  final class ChromeClient extends WebChromeClient
  {
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback)
    {
      if (geolocationEnabled)
      {
        // Both location permissions must already be granted to allow the origin at once. Otherwise
        // the callback is parked and the answer comes from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(Website732408.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(Website732408.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            callback.invoke(origin, true, false);
        }
        else
        {
          pendingLocationCallback = callback;
          pendingLocationOrigin = origin;

          // Asks the system directly unless a rationale should be shown for either permission; in
          // that case the message dialog comes first.
          if (!ActivityCompat.shouldShowRequestPermissionRationale(Website732408.this, Manifest.permission.ACCESS_FINE_LOCATION)
              && !ActivityCompat.shouldShowRequestPermissionRationale(Website732408.this, Manifest.permission.ACCESS_COARSE_LOCATION))
          {
            ActivityCompat.requestPermissions(Website732408.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
          }
          else
          {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                  // Cancel answers the site with a denial at once. OK starts the system request,
                  // and its result comes back through onRequestPermissionsResult.
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Website732408.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                    return;
                }
              }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog by back or outside touch also denies the site.
                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
              }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(Website732408.this).setMessage(message);

            builder.setPositiveButton(android.R.string.ok, onClickListener);
            builder.setNegativeButton(android.R.string.cancel, onClickListener);
            builder.setOnCancelListener(onCancelListener);

            builder.create().show();
          }
        }
      }
      else
      {
        callback.invoke(origin, false, false);
      }
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // The new quota is twice the estimated size, so an estimate of 5 MB grants 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }
  }

  /**
   * Replaces the refresh icon with the progress layout. It does nothing until the menu exists,
   * which is why onCreateOptionsMenu calls it again.
   */
  protected final void startRefreshAnimation()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean handled;
    // Back steps through the WebView history first. Only when there is no earlier page, or no
    // WebView, does the default handling run.
    if((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
    {
      handled = true;
      webView.goBack();
    }
    else
    {
      handled = super.onKeyDown(keyCode, event);
    }

    return handled;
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
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);

    // The reference lets page callbacks swap the item's icon for the spinner and back.
    refreshItem = menu.findItem(R.id.refresh);

    // If loading, start the animation
    if (loading) { startRefreshAnimation(); }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null)
        {
          // Reloading lastUrl instead of calling reload() returns to the real page when the
          // WebView is showing the about:blank placeholder after an error.
          if (lastUrl != null) { webView.loadUrl(lastUrl); }
          else { webView.reload(); }
        }
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Pauses the WebView and stops cookie syncing. Clearing visible stops error dialogs from
    // appearing while the activity is in the background.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    visible = false;
  }
  @Override
  public void onDestroy() {
    if (webView != null)
    {
      // The WebView is destroyed before the superclass tears down the activity. It may already be
      // null if the render process died.
      webView.destroy();
    }
    super.onDestroy();
  }
  @Override
  public void onResume() {
    super.onResume();

    // Mirrors onPause: the WebView resumes, cookie syncing restarts and error dialogs are allowed
    // again.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    visible = true;
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    // Repeats the content ad load from onCreate into the same layout slot.
    AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Website";
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected boolean isDetailActivity() { return false; }

  /**
   * Looks up a public no-argument WebView method by name and calls it. A missing method, denied
   * access or an exception thrown inside it is caught, so the call just does nothing.
   */
  private void invokeWebViewMethod(String methodName)
  {
    if (webView != null)
    {
      try {
        Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      }
      catch (NoSuchMethodException ex) { }
      catch (IllegalAccessException ex) { }
      catch (InvocationTargetException ex) { return; }
    }
  }
}
