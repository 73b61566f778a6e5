/*
 * Hosts one WebView page, loading a bundled asset page named by an intent extra, a saved WebView
 * state, or a URL from resources. The inner WebClient decides for each navigation whether the
 * WebView loads the link itself or hands it to another app, records the last handled URL in
 * lastUrl, and turns main-page load failures into a blank page plus a retry dialog. ChromeClient
 * answers location prompts from pages by checking or requesting both location permissions, parking
 * the WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult answers it
 * under request code 1. Page start and finish events toggle loading and the refresh item's
 * spinner.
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

public class Custompage189543 extends MivorioActivity {
    /**
     * Both location permissions are requested together, and ChromeClient grants a page location
     * only when both are held.
     */
    private static String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static MivorioActivity.ActivityChecker activityChecker = new MivorioActivity.ActivityChecker();
    private String currentUrl;
    /**
     * -1 means no page id yet, so onCreate fills it from PageIds.lookup only when it is still -1.
     */
    int pageId = -1;
    private int pendingRequestCode = -1;
    /**
     * When true, non-local links leave the WebView for an outside app; when false, links stay in
     * the WebView and sms/smsto links get their own message intent.
     */
    private boolean externalLinksEnabled = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load can still show
     * the spinner.
     */
    private boolean loading = false;
    MenuItem refreshItem;
    /**
     * Gates both the WebView geolocation setting in onCreate and every location prompt in
     * ChromeClient, which denies at once while this is false.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Tracks whether the activity sits between onResume and onPause, so the load-error dialog is
     * only shown while the activity is in the foreground.
     */
    private boolean resumed;
    WebView webView;
    /**
     * Holds a pending location prompt while the permission request or rationale dialog is open,
     * paired with geoOrigin, and is answered and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a WebView method by name, ignoring it when unavailable
    private void invokeWebViewMethod(String method) {
        if (this.webView != null) {
            try {
                // Looks up a public no-argument method by name, for example "onPause", at run
                // time; if the method is missing or throws, the exception is swallowed and the
                // view is left as it was.
                WebView.class.getMethod(method).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh menu item's icon for a progress bar; onPageFinished restores it by setting
     * the action view back to null.
     */
    protected final void showRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage189543_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fills the id when it is still the -1 default, so a value already set before
        // onCreate is kept.
        if (this.pageId == -1) {
            this.pageId = PageIds.lookup(this);
        }
        setToolbarTitle(R.string.Custompage189543_activity_title);
        // The legacy cookie sync manager must exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data folder, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        // Mixed content and third-party cookie settings exist only from Lollipop on, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives all zoom-related settings; the on-screen zoom buttons stay hidden even
        // when pinch zoom is on.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to whatever app handles the file's URL and MIME type instead of
        // being saved by the WebView.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Custompage189543.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no app accepts the typed intent, the URL is passed on through
                    // IntentHelper.openUrl instead.
                    IntentHelper.openUrl(Custompage189543.this.webView.getContext(), url);
                }
            }
        });
        // Starts empty so that a missing intent falls through to the same branch as an absent or
        // empty extra.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev380672.app382592.NAVIGATION_PAGE");
        }
        // With no navigation page, a saved state (after rotation or process restore) wins over the
        // default URL from resources.
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage189543_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Custompage189543" + navigationPage);
        }
        // Loads the content ad into its layout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept so page events can swap its spinner later; if a load is already
        // running, the spinner is shown at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and reaches the activity only when there is
        // nothing left to go back to.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; every other item goes to the parent activity.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // Reloads currentUrl rather than calling reload, because after a load error the view
            // shows about:blank, which onPageStarted never stores in currentUrl, so refresh brings
            // back the page that failed.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView's timers and scripts through the name-based call.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // From here on, a load error still blanks the page but shows no dialog.
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the one ChromeClient uses, with a prompt still parked, is answered
        // here; anything else goes to the parent.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allGranted = true;
        // An empty result array, from an interrupted request, counts as denied. So does any entry
        // that is not PERMISSION_GRANTED. The last argument, false, means the answer is not
        // remembered by the WebView.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
        } else {
            allGranted = false;
        }
        this.geoCallback.invoke(this.geoOrigin, allGranted, false);
        // Clearing both fields ends the prompt, so a later unrelated result with code 1 is passed
        // to the parent instead.
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie sync and re-enables the error
        // dialog.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // Saves the WebView's back/forward state into the bundle, which onCreate restores when
            // no navigation page is given.
            this.webView.saveState(bundle);
        }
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page expects, so a 5 MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Location is refused without asking the user whenever geolocation is turned off for
            // this page.
            if (!Custompage189543.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            boolean accessFine = ContextCompat.checkSelfPermission(Custompage189543.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean accessCoarse = ContextCompat.checkSelfPermission(Custompage189543.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Both permissions are required; the answer is not retained by the WebView, so each
            // new prompt checks again.
            if (accessFine && accessCoarse) {
                callback.invoke(origin, true, false);
                return;
            }
            // The callback and origin must be stored before asking, because the answer arrives
            // later in onRequestPermissionsResult or the dialog listeners.
            Custompage189543.this.geoCallback = callback;
            Custompage189543.this.geoOrigin = origin;
            // A rationale is shown if the system says either permission needs one; otherwise the
            // system request is made straight away.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage189543.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage189543.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!showRationale) {
                ActivityCompat.requestPermissions(Custompage189543.this, Custompage189543.permissions, 1);
                return;
            }
            String message = Custompage189543.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Cancel denies the parked prompt at once; OK starts the system request, whose
                    // answer arrives in onRequestPermissionsResult.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Custompage189543.this.geoCallback.invoke(Custompage189543.this.geoOrigin, false, false);
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Custompage189543.this, Custompage189543.permissions, 1);
                            return;
                        default:
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog without a button, such as with Back, denies location
                    // just like Cancel.
                    Custompage189543.this.geoCallback.invoke(Custompage189543.this.geoOrigin, false, false);
                }
            };
            new AlertDialog.Builder(Custompage189543.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(dialogCancelListener).create().show();
        }
    }

    final class WebClient extends WebViewClient {
        /**
         * Last URL this client handled or let the WebView load; the about:blank branch of
         * handleUrl replays it.
         */
        String lastUrl;

        private WebClient() {
            this.lastUrl = "";
        }

        /**
         * Returns true when the WebView must not load the URI itself, because it was handled here
         * or sent to another app, and false when the WebView should load it. Tests run in a fixed
         * order: URIs matching UriChecker.isMivorioUri first, then tel, then sms/smsto when
         * external links are off, mailto, geo, market and vnd.youtube, and finally the
         * external-link or in-WebView rules.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // The intent is tried first; a failure only shows a toast, and the URL is recorded
            // either way.
            if (UriChecker.isMivorioUri(uri)) {
                if (!IntentHelper.openMivorioUri(Custompage189543.this, uri)) {
                    Toast.makeText(Custompage189543.this.getApplicationContext(), Custompage189543.this.getString(R.string.failed_to_open_url, UriChecker.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Phone links open the dialer with the number pre-filled, through a dial URI built
                // by UriChecker.
                tryStartActivity(Intent.ACTION_DIAL, UriBuilder.withFlags(UriChecker.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                // This check can only match when external links are off; with them on, sms links
                // fall through to the external-link rules below.
                if (!Custompage189543.this.externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    tryStartIntent(UriBuilder.withFlags(uri, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    tryStartActivity(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                if ("geo".equals(scheme)) {
                    tryStartActivity(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    tryStartActivity(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    tryStartActivity(Intent.ACTION_VIEW, UriBuilder.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                // Local URIs stay in the WebView; anything else is converted by
                // UriBuilder.toExternal and opened by another app, with a toast if no app takes
                // it.
                if (Custompage189543.this.externalLinksEnabled) {
                    String externalUrl = null;
                    Uri externalUri = null;
                    try {
                        if (UriChecker.isLocal(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        externalUri = UriBuilder.toExternal(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Custompage189543.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception ex) {
                        // The toast describes the URI the failing step used: the local form, the
                        // original URI if conversion failed, or the converted URI if opening
                        // failed after conversion.
                        if (UriChecker.isLocal(uri)) {
                            Toast.makeText(Custompage189543.this.getApplicationContext(), Custompage189543.this.getString(R.string.failed_to_open_url, UriChecker.describeLocal(UriChecker.describe(uri))), Toast.LENGTH_SHORT).show();
                        } else if (externalUri == null) {
                            Toast.makeText(Custompage189543.this.getApplicationContext(), Custompage189543.this.getString(R.string.failed_to_open_url, UriChecker.describe(uri)), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Custompage189543.this.getApplicationContext(), Custompage189543.this.getString(R.string.failed_to_open_url, UriChecker.describe(externalUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = externalUrl;
                            return true;
                        }
                        this.lastUrl = url;
                        return true;
                    }
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    // This asset URL is always loaded by the WebView itself.
                    return false;
                } else {
                    if ("about:blank".equalsIgnoreCase(url)) {
                        // Back on the blank page: redo the last special link or reload the last page
                        boolean handled = false;
                        // lastUrl holds the page or special link handled before the blank page
                        // appeared.
                        uri = Uri.parse(this.lastUrl);
                        if (uri != null) {
                            String scheme2 = uri.getScheme();
                            if ("mivorio".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) || "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) || "sms".equals(scheme2) || "smsto".equals(scheme2)) {
                                handled = true;
                            }
                        }
                        // A special scheme is handled again, such as reopening the dialer for
                        // "tel:123"; any other URL is loaded into the view again.
                        if (handled) {
                            handleUrl(view, uri);
                        } else {
                            view.loadUrl(this.lastUrl);
                        }
                        return true;
                    }
                    // Ordinary URLs load in the WebView and are recorded for a later about:blank
                    // replay.
                    this.lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * Records the URI first, so a blank-page replay repeats it even when no app could open it.
         * Any exception from startActivity, not only a missing app, ends in the toast and a false
         * result.
         */
        private boolean tryStartActivity(String action, Uri uri, int errorMessage) {
            this.lastUrl = uri.toString();
            try {
                Custompage189543.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                // A message id of 0 means fail silently.
                if (errorMessage != 0) {
                    Toast.makeText(Custompage189543.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like tryStartActivity, but for sms/smsto links, whose intent is built by
         * IntentHelper.createMessageIntent from the URI and scheme.
         */
        private boolean tryStartIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Custompage189543.this.startActivity(IntentHelper.createMessageIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage189543.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private void showLoadError(WebView view, String failingUrl) {
            // Only a failure of the main page, whose URL onPageStarted stored in currentUrl, is
            // acted on; errors for images or scripts on the page carry other URLs and are ignored.
            if (Custompage189543.this.currentUrl != null && Custompage189543.this.currentUrl.equals(failingUrl)) {
                // Swapping in a blank page hides the WebView's built-in error page; onPageFinished
                // then clears history so Back does not return to the failed page.
                view.loadUrl("about:blank");
                // A dialog needs a live, foreground activity, so while paused or finishing the
                // page only goes blank.
                if (Custompage189543.this.resumed && !Custompage189543.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage189543.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // currentUrl still holds the failed page, because loading about:blank
                            // does not overwrite it.
                            if (Custompage189543.this.currentUrl != null) {
                                view.loadUrl(Custompage189543.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state and drops the spinner set by showRefreshing.
            Custompage189543.this.loading = false;
            if (Custompage189543.this.refreshItem != null) {
                MenuItemCompat.setActionView(Custompage189543.this.refreshItem, null);
            }
            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // The blank page only comes from showLoadError, and clearing history there leaves
            // nothing for Back to step into.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The blank page is skipped so currentUrl keeps the last real page for refresh and
            // retry.
            if (!url.equals("about:blank")) {
                Custompage189543.this.currentUrl = url;
            }
            Custompage189543.this.loading = true;
            Custompage189543.this.showRefreshing();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Older error callback; reports its failing URL to the same handler as the newer
            // overload.
            showLoadError(webView, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError rerr) {
            // Newer callback, which also reports sub-resource errors; showLoadError's URL check
            // filters those out.
            showLoadError(webView, req.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer crashed or was killed, so the WebView is unusable; it is destroyed and
            // nulled, and the null checks in onKeyDown, refresh, state saving and
            // invokeWebViewMethod then skip it.
            if (Custompage189543.this.webView != null) {
                Custompage189543.this.webView.destroy();
                Custompage189543.this.webView = null;
            }
            // Returning true tells the system the crash was handled here, so the app process is
            // not killed with it.
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route navigation through handleUrl; this one receives the URL as a
            // parsed Uri.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is never loaded: it is recorded in lastUrl and true is returned.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }
    }
}
