/*
 * Shows one web page in a WebView inside a toolbar activity. The page is a bundled asset named by
 * an intent extra, the saved WebView state, or a URL from string resources, in that order of
 * preference. PageWebViewClient sends each navigation through openUri: tel, mailto, geo, market,
 * vnd.youtube and mivorio links go to other apps through intents, and because openExternalLinks
 * starts true, non-local web links open outside the app while local ones load in place. currentUrl
 * and pageLoading drive the refresh item's spinner and the retry dialog shown on load errors.
 * PageChromeClient answers database quota and geolocation prompts, and a geolocation prompt may
 * wait in fields until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev380672.app382592;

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
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage189546 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last non-blank URL a page started loading. Refresh reloads it, and load errors are only
     * reported when the failing URL equals it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause. The connection error dialog is only built while it is
     * true.
     */
    private boolean resumed;

    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
    	Manifest.permission.ACCESS_FINE_LOCATION,
    	Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Shared by every instance of this activity and created once when the class loads.
     */
    private static ActivityChecker activityChecker;
    static {
        activityChecker = new ActivityChecker();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage189546_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private int pendingRequestCode = -1;
    /**
     * When true, openUri hands every non-local link to another app and skips the sms/smsto branch.
     * When false, sms links go through launchExternalIntent and other plain links load in the
     * WebView.
     */
    private boolean openExternalLinks = true;

    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built during a load still gets
     * its spinner.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling. While it is
     * false, every prompt is refused.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Held, with the origin below, while a permission request or rationale dialog is pending. Both
     * are cleared once the result is delivered.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    int appLabelRes = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The label resource is looked up only once per instance.
        if(appLabelRes==-1) {
            appLabelRes = AppInfo.getLabelRes(this);
        }

        setToolbarTitle(R.string.Custompage189546_activity_title);


        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        // Runs before any page loads, so the setting applies from the first page.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Add WebView optimizations
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name. For a package "a.b" this gives "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed content modes and third-party cookie settings exist only from API 21, hence the
        // guard.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
            CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
            webView.getSettings().setPluginState( WebSettings.PluginState.ON );
        }

        // zoomEnabled drives four settings. Hiding the display controls keeps pinch zoom but shows
        // no on-screen buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The download is offered to a viewer app with the MIME type the WebView reported.
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                i.setDataAndType(uri, mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    /* It was impossible to find an App to handle the specified
                     * content-type.
                     */
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // The extra wins over saved state. Because the launching intent survives recreation, a
        // non-empty extra reloads its page even when state was saved.
        String navigationPage = "";
        Intent nav = getIntent();
        if (nav != null) {
            // getStringExtra returns null when the extra is absent, which the check below handles.
            navigationPage = nav.getStringExtra("com.mivorio.dev380672.app382592.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String newContentUrl = "file:///android_asset/Custompage189546" + navigationPage;
            webView.loadUrl(newContentUrl);
        } else {
            if(savedInstanceState!=null){
                // Restores the back/forward list written by onSaveInstanceState instead of
                // reloading the default page.
                webView.restoreState(savedInstanceState);
            }
            else{
                webView.loadUrl(getString(R.string.Custompage189546_webview_content));
            }
        }


        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this,
            findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the WebViewClient can swap in and out a spinner. It is null until this method
        // runs, so each user checks it.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) showLoadingIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history and falls to the activity only when none is
        // left. webView may be null after the render process is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading currentUrl rather than calling reload() returns to the failed page
                    // after an error has replaced it with about:blank. reload() is used only when
                    // no page has started yet.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected final void showLoadingIndicator() {
        // Replaces the refresh icon with a ProgressBar until onPageFinished clears the action
        // view.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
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
    public void onPause() {
        super.onPause();

        // Paired with the call in onResume so the WebView's own pause and resume follow the
        // activity.
        invokeWebViewMethod("onPause");

        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdLoader.loadAd(this,
            findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(webView!=null) {
            // The saved history is read back by restoreState in onCreate when no navigation extra
            // is given.
            webView.saveState(outState);
        }
    }

    /**
     * Calls a no-argument WebView method by reflection; a missing or
     * failing method is ignored.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                // getMethod finds only public methods, and the call passes no arguments.
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            }
        }
    }

    /**
     * Every navigation goes through openUri, which records in lastUrl the link it last dealt with.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Read when about:blank is requested, to reopen that link. shouldOverrideUrlLoading sets
         * it to a null or empty URL as given.
         */
        String lastUrl = "";
        private void showConnectionError(final WebView view, String failedUrl) {
            // Sub-resource failures are ignored, and only a failure of the main page currently
            // loading is reported.
            if (currentUrl != null && currentUrl.equals(failedUrl)) {
                // The blank page replaces the error page. onPageStarted skips about:blank, so
                // currentUrl still names the failed page, and onPageFinished clears history so
                // Back cannot return to the error.
                view.loadUrl("about:blank");
                // Builds no dialog on a paused or finishing activity.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(Custompage189546.this);
                    adb.setTitle("No Internet connection");
                    adb.setMessage("Please check your connection and try again.");
                    adb.setPositiveButton("Retry",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (currentUrl != null) {
                                    // Reads currentUrl when the button is clicked, not when the
                                    // dialog was built.
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });
                    adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    adb.create().show();
                }
            }
        }

        /**
         * Analyze the Uri, make a conversion if needed and open the new Uri.
         * Returns true when the Uri is handled here, false to let the
         * WebView load it.
         */
        private boolean openUri(WebView view, Uri uri) {
            // The checks run in a fixed order: mivorio links, then tel, sms, mailto, geo, market
            // and vnd.youtube, then the external-link rule, then the webkit asset, then
            // about:blank. The first match decides.
            String uriString = uri.toString();

            // A mivorio link is never loaded in the WebView. The method returns true even when
            // opening it failed and a toast was shown.
            if (UriChecker.isMivorioUri(uri)) {
                if (!IntentHelper.openMivorioUri(Custompage189546.this,
                                    uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                UriChecker.describe(uri)),
                                Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            String uriScheme = uri.getScheme();

            if ("tel".equals(uriScheme)) {
                // The dial action opens the dialer with the number filled in but places no call.
                startIntentWithFallback(
                    Intent.ACTION_DIAL,
                    UriBuilder.withFlags(UriChecker.toDialUri(uri), 5432),
                    R.string.dialer_not_available);
                return true;
            }

            if (!openExternalLinks &&
                    ("sms".equals(uriScheme) ||
                     "smsto".equals(uriScheme))) {
                // Not reached while openExternalLinks is true, because the flag is tested here and
                // never changed in this class.
                launchExternalIntent(UriBuilder.withFlags(uri, 5432), uriScheme);
                return true;
            }

            if ("mailto".equals(uriScheme)) {
                startIntentWithFallback(
                    Intent.ACTION_VIEW,
                    UriBuilder.withFlags(uri, 5418),
                    R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(uriScheme)) {
                startIntentWithFallback(
                    Intent.ACTION_VIEW,
                    UriBuilder.withFlags(uri, 5418),
                    R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(uriScheme)) {
                startIntentWithFallback(
                    Intent.ACTION_VIEW,
                    UriBuilder.withFlags(uri, 5432),
                    R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(uriScheme)) {
                startIntentWithFallback(
                    Intent.ACTION_VIEW,
                    UriBuilder.withFlags(uri, 5383),
                    R.string.no_app_found_to_open_url);
                return true;
            }

            // While true, this block returns on every path, so the checks after it only run when
            // the flag is false.
            if (openExternalLinks) {
                Uri externalUri = null;
                try
                {
                    // leave the URL untouched and let the WebView load it
                    if (UriChecker.isLocal(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    // If conversion throws, externalUri stays null, which the catch below uses to
                    // choose its message.
                    externalUri = UriBuilder.toExternal(uri);
                    uriString = externalUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), uriString);
                    } catch (ActivityNotFoundException exception) {
                        // A missing handler app only shows a toast, and the link is still treated
                        // as handled.
                        Toast.makeText(getApplicationContext(),
                           R.string.no_app_found_to_open_url,
                            Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                }
               catch (Exception exception)
               {
                   // The toast names the local description when the URI counts as local, otherwise
                   // the converted URI if conversion succeeded, otherwise the raw URI. Every
                   // branch returns true, so the WebView never loads it.
                   if (UriChecker.isLocal(uri)) {
                       Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.describeLocal(UriChecker.describe(uri))), Toast.LENGTH_SHORT).show();
                   } else if (externalUri != null) {
                       Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.describe(externalUri)), Toast.LENGTH_SHORT).show();
                       lastUrl = uriString;
                       return true;
                   } else
                       Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.describe(uri)), Toast.LENGTH_SHORT).show();
                   lastUrl = uriString;
                   return true;
               }
            }

            // The WebKit asset base URL always loads in the WebView.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }

            // On about:blank, reopen the last link: external schemes are
            // handled again, anything else is loaded in the WebView.
            if ("about:blank".equalsIgnoreCase(uriString)) {
                // lastUrl was recorded by an earlier call. It is parsed again to pick a route by
                // its scheme.
                Uri uri2 = Uri.parse(lastUrl);
                boolean handled = false;
                if (uri2 != null) {
                    String scheme2 = uri2.getScheme();
                    // This list repeats the schemes openUri dispatches above, plus "mivorio". A
                    // scheme added there but not here would have its last link loaded in the
                    // WebView instead of reopened.
                    handled = "mivorio".equals(scheme2) ||
                         "tel".equals(scheme2) ||
                         "mailto".equals(scheme2) ||
                         "geo".equals(scheme2) ||
                         "market".equals(scheme2) ||
                         "vnd.youtube".equals(scheme2) ||
                         "sms".equals(scheme2) ||
                         "smsto".equals(scheme2);
                }

                if (handled) {
                    // Re-enters openUri with the stored URI, whose scheme is dispatched by one of
                    // the branches above.
                    openUri(view, uri2);
                } else {
                    view.loadUrl(lastUrl);
                }

                // Returning true cancels loading about:blank itself.
                return true;
            }

            // Reached only with openExternalLinks false, for plain links, which then load in the
            // WebView.
            lastUrl = uriString;
            return false;
        }

        /**
         * Opens the specified action and URI. If fails,
         * displays error messages; according to the
         * errorMessage parameter.
         */
        private boolean startIntentWithFallback(String action,
            Uri uri, int errorMessage) {
            boolean handled = false;
            // Recorded before trying, so a later about:blank reopens this link even if no app
            // accepted it.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                handled = true;
            } catch (Exception exception) {
                // Zero means no message, so a failure then stays silent. The callers in openUri
                // return true whatever this returns.
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(),
                        errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return handled;
        }

        private boolean launchExternalIntent(Uri uri, String uriScheme) {
            boolean handled = false;
            lastUrl = uri.toString();
            try {
                // IntentHelper builds the message intent from the URI and its scheme.
                Intent i = IntentHelper.createMessageIntent(uri, uriScheme);
                startActivity(i);
                handled = true;
            } catch (Exception exception) {
                Toast.makeText(getApplicationContext(),
                   R.string.no_app_found_to_open_url,
                   Toast.LENGTH_SHORT).show();
            }
            return handled;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true cancels the load, and lastUrl takes
            // that value.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return openUri(view, uri);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload hands over a Uri, so it goes straight to openUri without
            // parsing.
            Uri uri = request.getUrl();
            return openUri(view, uri);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failedUrl) {
            // Older overload, which the WebView calls only for main-page failures.
            showConnectionError(view, failedUrl);
        }


        @TargetApi(24)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            Uri uri = request.getUrl();
            int errorCode = error.getErrorCode();
            String failedUrl = uri.toString();
            // This overload also fires for sub-resources, which showConnectionError filters out by
            // comparing the URL with currentUrl.
            showConnectionError(view, failedUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the page that failed, for Retry and
            // refresh.
            if(!url.equals("about:blank"))
                currentUrl = url;
            pageLoading = true;
            // Shows the spinner only if the menu already exists. Otherwise onCreateOptionsMenu
            // shows it from pageLoading.
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }

            // Writes cookies gathered during the load to storage.
            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")){
                // Removes the blank error page and earlier entries from history, so Back does not
                // return to them.
                view.clearHistory();
            }
        }
        @Override
        public void onLoadResource(WebView view, String url) {
        }
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(26)
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A WebView whose renderer died cannot be reused. Once it is destroyed, webView is
            // null, which the null checks in back handling, refresh, lifecycle calls and state
            // saving rely on.
            if(webView!=null) {
                webView.destroy();
                webView=null;
            }
            // return true so that our app does not crash when WebView is recycled by OS in background
            return true;
        }
    }

    final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
        long currentQuota, long estimatedDatabaseSize, long totalQuota,
        WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size. An estimate of 5 MB yields a 10 MB quota.
            long newQuota = estimatedDatabaseSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(
                final String origin,
                final GeolocationPermissions.Callback cbk) {
            // While disabled, every origin is refused at once.
            if (geolocationEnabled) {
                // Missing either location permission starts a request. If both are held, the
                // origin is allowed without remembering the answer.
                if (ContextCompat.checkSelfPermission(
                            Custompage189546.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                            Custompage189546.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    geolocationCallback = cbk;
                    geolocationOrigin = origin;
                    // True when the user denied before without choosing not to be asked again, so
                    // a rationale dialog is shown first.
                    boolean wasDeniedBefore =
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            Custompage189546.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            Custompage189546.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (wasDeniedBefore) {
                        DialogInterface.OnClickListener listener =
                           new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                               ActivityCompat.requestPermissions(
                                               Custompage189546.this,
                                               locationPermissions,
                                               1);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // Declining or cancelling the dialog refuses the
                                            // stored origin without remembering it.
                                            geolocationCallback.invoke(geolocationOrigin, false, false);
                                            break;
                                    }
                                }
                            };
                        AlertDialog.Builder adb = new AlertDialog.Builder(Custompage189546.this);
                        adb.setMessage(getString(R.string.location_permission_request));
                        adb.setPositiveButton(android.R.string.ok, listener);
                        adb.setNegativeButton(android.R.string.cancel, listener);
                        adb.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    geolocationCallback.invoke(geolocationOrigin, false, false);
                                }
                            });
                        adb.create().show();
                    } else {
                        // No rationale is needed, so the system dialog is requested at once with
                        // code 1.
                        ActivityCompat.requestPermissions(
                            Custompage189546.this,
                            locationPermissions,
                            1);
                    }
                } else {
                    cbk.invoke(origin, true, false);
                }
            }
            else {
                cbk.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The result is consumed only when a prompt is waiting. Otherwise code 1 goes to
                // the superclass.
                if (geolocationCallback != null && geolocationOrigin != null) {
                    // An empty result array, as from an interrupted request, counts as denied, and
                    // every entry must be granted. Fine granted with coarse denied gives false.
                    boolean granted = grantResults.length > 0;
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED)
                            granted = false;
                    }
                    geolocationCallback.invoke(geolocationOrigin, granted, false);
                    // Cleared so a later code 1 result with no pending prompt is passed to the
                    // superclass.
                    geolocationCallback = null;
                    geolocationOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
