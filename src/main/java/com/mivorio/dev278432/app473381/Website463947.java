/*
 * Shows one WebView screen and sends link clicks either into that view or out to other apps.
 * onCreate sets up the view, installs WebClient and ChromeClient, and loads one of three things:
 * an asset page named in the launch intent, saved state, or a URL from string resources.
 * WebClient's page callbacks keep the pageLoading and currentUrl fields up to date, and the
 * refresh menu item and the load-error dialog read them. A page's geolocation prompt is held in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it under request code 1.
 * After the renderer dies, webView is null, and most lifecycle and menu paths check for that.
 */
package com.mivorio.dev278432.app473381;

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

public class Website463947 extends MivorioActivity {
  /**
   * The value -1 means the theme is not resolved yet. onCreate asks ThemeHelper only while the
   * field still holds it.
   */
  int themeId = -1;

  protected void setContentView() { setContentView(R.layout.webview_main); }
  /**
   * Swaps the refresh item for the spinner layout. It does nothing until the menu exists, so
   * onCreateOptionsMenu applies it again if a page is already loading by then.
   */
  protected final void startRefreshAnimation() { if (refreshItem != null) refreshItem.setActionView(R.layout.refresh_action_view); }
  WebView webView;
  MenuItem refreshItem;
  /**
   * True between onResume and onPause. showLoadError shows its dialog only while this is set.
   */
  private boolean resumed;
  /**
   * Finds a public no-argument WebView method by name through reflection and calls it on the
   * current view. A missing method, an access failure or an exception from the call is swallowed,
   * so the lifecycle callback goes on, and a null webView is skipped.
   */
  private void invokeWebViewMethod(final String name) {
    if (webView != null) {
      try {
        WebView.class.getMethod(name).invoke(webView);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      }
    }
  }

  protected String getActivityTypeForAnalytics() { return "Website"; }

  public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
  /**
   * Reachability of the parent screen is decided by one shared static ParentChecker, which gets
   * this activity and the key "material".
   */
  private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker(); protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }
  protected boolean isToolbarEnabled() { return true; }
  protected boolean getHandleCustomWindowColor() { return false; }
  protected String getActivityTitleForAnalytics() { return getString(R.string.Website463947_activity_title); }
  protected boolean isDetailActivity() { return false; }
  /**
   * Builds and configures the WebView, picks the first page to load, then requests the content ad.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (this.themeId == -1) {
      this.themeId = ThemeHelper.getThemeId(this);
    }
    setToolbarTitle(R.string.Website463947_activity_title);
    // The instance must exist before onResume, onPause and onPageFinished call
    // CookieSyncManager.getInstance(), which fails if createInstance was never called.
    CookieSyncManager.createInstance(this);
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    // geolocationEnabled starts false, so this stays off unless that field is changed, and
    // ChromeClient then denies every prompt.
    if (geolocationEnabled) { webView.getSettings().setGeolocationEnabled(true); }
    webView.setWebViewClient(new WebClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Web SQL databases go under the app's own data directory, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptFileSchemeCookies(true);
    // Mixed-content mode and third-party cookies exist only from API 21, so older devices skip
    // both.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // zoomEnabled drives pinch zoom, overview mode and the wide viewport together. The on-screen
    // zoom buttons stay hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // A download is handed to any app that can view the URL with its MIME type. If no app matches,
    // ContactIntents.openUrl gets the bare URL instead.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        try {
          startActivity(intent);
        } catch (final ActivityNotFoundException e) {
          // No applications can handle it.
          ContactIntents.openUrl(webView.getContext(), url);
        }
      }
    });
    String startPage = "";
    final Intent intent = getIntent();
    if (intent != null) {
      // getStringExtra returns null when the extra is absent, and the check below treats null the
      // same as empty.
      startPage = intent.getStringExtra("com.mivorio.dev278432.app473381.NAVIGATION_PAGE");
    }
    if (startPage != null && !startPage.equals("")) {
      final String pageUrl = "file:///android_asset/Website463947" + startPage;
      webView.loadUrl(pageUrl);
    } else {
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Website463947_webview_content));
      }
    }
    // The same ad slot is filled again in onDelayedAdLoad.
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Back steps through the WebView's history first. The default Back handling runs only when there
   * is no earlier page or the view has been released.
   */
  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    if((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * The saved WebView state is used by onCreate only when no start-page extra is present.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    if (webView != null) {
      webView.saveState(savedInstanceState);
    }
  }

  /**
   * refreshItem becomes available only here. If onPageStarted already ran, pageLoading is true and
   * the spinner is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);

    if (pageLoading) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      // After showLoadError switches the view to about:blank, currentUrl still holds the failed
      // page, so refresh retries that page instead of reloading the blank one. reload() is used
      // only before any page has started.
      case R.id.refresh:
        if (webView != null) {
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


  @Override
  public void onStart() { super.onStart(); }
  /**
   * Resumes the WebView, restarts cookie syncing and marks the activity as visible for error
   * dialogs. onPause undoes each step.
   */
  @Override
  public void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }
  @Override
  public void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onStop() {
    super.onStop();
  }
  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Answers storage-quota and geolocation requests from pages.
   */
  final class ChromeClient extends WebChromeClient {
    public void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
        final long currentQuota, final long estimatedSize,
        final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the page's own estimate. For example, an estimatedSize of 5 MB gives a 10 MB
      // quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }
    /**
     * Three outcomes. If geolocation is disabled, the page is denied. If both location permissions
     * are granted, it is allowed. Otherwise the callback is stored and permission is requested,
     * with an explanation dialog first when the system says one is due. In each invoke call, false
     * as the last argument asks WebView not to keep the decision.
     */
    public void onGeolocationPermissionsShowPrompt(final String origin,
        final android.webkit.GeolocationPermissions.Callback callback) {
      if (!geolocationEnabled) {
        callback.invoke(origin, false, false);
        return;
      }
      if (ContextCompat.checkSelfPermission(Website463947.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
          ContextCompat.checkSelfPermission(Website463947.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        // Access to location is already granted.
        callback.invoke(origin, true, false);
        return;
      }

      // Location access not granted. We'll request it now.

      // Save the per-call geolocation data so it can be passed to the callback
      // from onRequestPermissionsResult.
      geoCallback = callback;
      geoOrigin = origin;

      if (ActivityCompat.shouldShowRequestPermissionRationale(
        Website463947.this,
          Manifest.permission.ACCESS_FINE_LOCATION) ||
        ActivityCompat.shouldShowRequestPermissionRationale(
          Website463947.this,
          Manifest.permission.ACCESS_COARSE_LOCATION)
      ) {

        // Show dialog explaining why we need geolocation permission.
        final String message = Website463947.this.getString(R.string.location_permission_request);
        // OK requests both permissions under code 1, and the answer arrives in
        // onRequestPermissionsResult. Cancel denies the page at once.
        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                // Deny permission.
                geoCallback.invoke(geoOrigin, false, false);
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // Request the permission(s).
                ActivityCompat.requestPermissions(Website463947.this, locationPermissions, 1);
                return;
              default:
                return;
            }
          }
        };
        // Closing the dialog without pressing a button, for example with Back, also denies the
        // page.
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            // Deny permission.
            geoCallback.invoke(geoOrigin, false, false);
          }
        };
        new AlertDialog.Builder(Website463947.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
      } else {
        // Request the permission(s).
        ActivityCompat.requestPermissions(Website463947.this, locationPermissions, 1);
      }
    }
  }

  /**
   * Request code 1 with a pending callback answers the page. Every other case goes to the
   * superclass.
   */
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (geoCallback != null && geoOrigin != null) {
          // If request is cancelled, the result arrays are empty.
          boolean ok = grantResults.length > 0;
          for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
              ok = false;
              break;
            }
          }
          // Tell the webpage geolocation access is granted/denied.
          geoCallback.invoke(geoOrigin, ok, false);
          // Clearing both fields means a later code-1 result with nothing pending goes to the
          // superclass.
          geoCallback = null;
          geoOrigin = null;
          break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
  }

  /**
   * Decides where each navigation goes and reports page progress and load errors to the activity.
   */
  final class WebClient extends WebViewClient {
    /**
     * The last URL that was handled or allowed to load. An about:blank navigation replays it.
     */
    String lastUrl = "";
    /**
     * After the renderer dies the WebView cannot be reused, so it is destroyed and the field
     * nulled; returning true tells the system the app handled it and should not be killed. Later
     * code that touches webView checks it for null.
     */
    public boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail detail) {
      // The WebView render process has died; release the WebView.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }
    /**
     * Records the URI and opens an intent built by ContactIntents. Any exception shows a toast and
     * returns false. Callers here ignore the result.
     */
    private boolean startExternalIntent(final Uri uri, final String scheme) {
      lastUrl = uri.toString();
      try {
        final Intent intent = ContactIntents.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (final Exception ex) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }
    /**
     * A resource id of 0 makes a failure silent. Any other id is shown as a toast when no activity
     * can be started.
     */
    private boolean startActivityWithIntent(final String intentType, final Uri uri, final int errorStringResId) {
      lastUrl = uri.toString();
      try {
        final Intent intent = new Intent(intentType, uri);
        startActivity(intent);
        return true;
      } catch (final Exception ex) {
        if (errorStringResId != 0) {
          Toast.makeText(getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }
    @Override
    public void onLoadResource (final WebView view, final String url) {}
    /**
     * Stops the spinner and writes cookies to storage. Clearing the history when about:blank
     * finishes means Back cannot land on the blank page that showLoadError leaves behind.
     */
    @Override
    public void onPageFinished(final WebView view, final String url) {
      pageLoading = false;
      if (refreshItem != null) { refreshItem.setActionView(null); }
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }
    /**
     * about:blank is kept out of currentUrl, so refresh and Retry target the last real page.
     */
    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      pageLoading = true;
      startRefreshAnimation();
    }
    /**
     * Returning true keeps the WebView from loading the URI. The checks run in this order: app
     * links, then tel, sms, mailto, geo, market and YouTube links, each sent to another app and
     * consumed even when that fails. Next comes the all-external mode, then the asset webkit URL,
     * then the about:blank replay. Anything left loads in place.
     */
    private boolean handleUrl(final WebView view, final Uri uri) {
      final String scheme = uri.getScheme();
      final String uriString = uri.toString();

      if (UriHelper.isAppLink(uri)) {
        if (!ContactIntents.openAppLink(Website463947.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }

      if ("tel".equals(scheme)) {
        startActivityWithIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriHelper.getPhoneUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      // With all-external mode on, sms and smsto fall through to the external branch below
      // instead.
      if (!handleAllUrlsExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        startExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme)) {
        startActivityWithIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme)) {
        startActivityWithIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme)) {
        startActivityWithIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme)) {
        startActivityWithIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }

      // handleAllUrlsExternally starts false. When it is on, URIs that UriHelper marks for the
      // WebView still load in place, and everything else is resolved and opened outside. Any
      // exception shows a toast using the most specific URI available and consumes the navigation.
      if (handleAllUrlsExternally) {
        Uri resolvedUri = null;
        try {
          if (UriHelper.shouldLoadInWebView(uri)) {
            lastUrl = uri.toString();
            return false;
          }
          resolvedUri = IntentFactory.resolveUri(uri);
          final String url = resolvedUri.toString();
          try {
            ContactIntents.openUrl(view.getContext(), url);
          } catch (final ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = url;
          return true;
        } catch(final Exception ex) {
          // Could not resolve or open the URL:
          if (UriHelper.shouldLoadInWebView(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatUrl(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = uriString;
            return true;
          }
          if (resolvedUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(resolvedUri)), Toast.LENGTH_SHORT).show();
            lastUrl = resolvedUri.toString();
            return true;
          }
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
          lastUrl = uriString;
          return true;
        }
      }

      // This asset URL always loads inside the view.
      if ("file:///android_asset/webkit/".equals(uriString)) {
        return false;
      }

      // If lastUrl has one of the listed schemes, it is routed through handleUrl again. For
      // example, "tel:5550100" opens the dialer again. Any other URL, such as an https page, is
      // loaded into the view. The blank navigation itself is always consumed.
      if ("about:blank".equalsIgnoreCase(uriString)) {
        // Reuse the last intercepted URL.
        boolean handleUri = false;
        final Uri lastUri = Uri.parse(lastUrl);
        if (lastUri != null) {
          final String lastScheme = lastUri.getScheme();
          if ("mivorio".equals(lastScheme) ||
              "tel".equals(lastScheme) ||
              "mailto".equals(lastScheme) ||
              "geo".equals(lastScheme) ||
              "market".equals(lastScheme) ||
              "vnd.youtube".equals(lastScheme) ||
              "sms".equals(lastScheme) ||
              "smsto".equals(lastScheme)) {
            handleUri = true;
          }
        }
        if (handleUri) {
          handleUrl(view, lastUri);
        } else {
          view.loadUrl(lastUrl);
        }
        return true;
      }
      lastUrl = uriString;
      return false;
    }
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      // A null or empty URL is consumed and loads nothing.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      final Uri uri = Uri.parse(url);
      return handleUrl(view, uri);
    }
    /**
     * The API 24 overload takes its URI from the request and uses the same routing.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
      final Uri uri = request.getUrl();
      return handleUrl(view, uri);
    }
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }
    /**
     * Only a failure of the main page counts, checked by matching currentUrl, so a failed
     * subresource changes nothing. The page is replaced with about:blank. The dialog appears only
     * while the activity is resumed and not finishing, and Retry reloads currentUrl.
     */
    private void showLoadError(final WebView webView, final String url) {
      if (currentUrl != null && currentUrl.equals(url)) {
        webView.loadUrl("about:blank");
        if (resumed && !isFinishing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(Website463947.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
              if (currentUrl != null) {
                webView.loadUrl(currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
              dialog.dismiss();
            }
          });
          builder.create().show();
        }
      }
    }
    /**
     * The legacy and API 23+ error callbacks both pass the failing URL to showLoadError.
     */
    @Override
    public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
      showLoadError(webView, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void onReceivedError (final WebView webView, final WebResourceRequest request, final WebResourceError error) {
      showLoadError(webView, request.getUrl().toString());
    }
  }
  private boolean handleAllUrlsExternally = false;
  /**
   * Shared by WebClient and the menu: set by onPageStarted, cleared by onPageFinished, and read
   * when the menu is created.
   */
  private boolean pageLoading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Null until the first page other than about:blank starts. Until then, refresh falls back to
   * reload().
   */
  private String currentUrl;
  // Geolocation data for storing per-call request information.
  private android.webkit.GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  /**
   * Both permissions are requested together under code 1, and onRequestPermissionsResult grants
   * access only if every requested permission is granted.
   */
  private static String[] locationPermissions = new String[] {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
  };
  private int pendingRequestCode = -1;
  
}
