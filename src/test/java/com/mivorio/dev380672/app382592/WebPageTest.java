/*
 * Each test loops over both pages and opens each one through open(). open() clicks the home list,
 * checks that the started intent names the matching class, builds that activity from the intent
 * and drains the main looper. The web view's client is read from its Robolectric shadow, and its
 * callbacks are called directly. This lets the tests check how the activity reacts to page start
 * and finish, errors, link taps and renderer loss without a real renderer. PAGES and pageClass
 * must stay in the same order, because one page index picks both the asset folder and the activity
 * class.
 */
package com.mivorio.dev380672.app382592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The two web pages (launcher entries 2 and 3), each run from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private static final String ASSETS = "file:///android_asset/";
    /**
     * Index 0 must match Custompage189543 in pageClass and index 1 must match Custompage189546,
     * since 1 - page is used to reach the other page.
     */
    private static final String[] PAGES = {"Custompage189543", "Custompage189546"};

    /** Taps launcher entry 2 + page and creates the page it starts. */
    private ActivityController<? extends MivorioActivity> open(int page) {
        // setup() runs the activity through create, start and resume, so the home list is filled
        // before it is clicked.
        MivorioHomeActivity home = Robolectric.buildActivity(MivorioHomeActivity.class).setup().get();
        // Pages sit at list positions 2 and 3, so page 0 clicks position 2 and page 1 clicks
        // position 3.
        shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(2 + page);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Class<? extends MivorioActivity> type = pageClass(page);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(type, intent).setup();
        // Draining the main looper runs any posted work before callers read the last loaded URL.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Class<? extends MivorioActivity> pageClass(int page) {
        return page == 0 ? Custompage189543.class : Custompage189546.class;
    }

    private static WebView webView(MivorioActivity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    /**
     * This is the client the activity installed on webView1; the tests call its callbacks by hand.
     */
    private static WebViewClient client(MivorioActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void loadsItsContentAndSpinsRefreshWhileLoading() throws Exception {
        for (int page = 0; page < 2; page++) {
            MivorioActivity activity = open(page).get();
            String url = shadowOf(webView(activity)).getLastLoadedUrl();
            assertEquals(ASSETS + PAGES[page] + "/index.html", url);
            activity.getAssets().open(url.substring(ASSETS.length())).close();

            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            // A page start must swap the refresh item's action view for a ProgressBar, and a
            // finish must clear it back to null.
            client(activity).onPageStarted(webView(activity), url, null);
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            client(activity).onPageFinished(webView(activity), url);
            assertNull(refresh.getActionView());
        }
    }

    @Test
    public void routesLinksToOtherAppsOrKeepsThemInside() {
        for (int page = 0; page < 2; page++) {
            MivorioActivity activity = open(page).get();
            WebView view = webView(activity);
            WebViewClient client = client(activity);

            // The mailto fragment "#top" is dropped and the query is kept in the data sent on.
            assertTrue(client.shouldOverrideUrlLoading(view, "mailto:info@example.com?subject=Hello#top"));
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            assertEquals("mailto:info@example.com?subject=Hello", mail.getDataString());

            // The number is percent-decoded and its spaces removed: "+1%20555%200100" becomes
            // "+15550100". It goes out as a dial intent, not a call.
            assertTrue(client.shouldOverrideUrlLoading(view, "tel:+1%20555%200100"));
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+15550100", dial.getDataString());

            assertTrue(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/outside.html"));
            Intent outside = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals("http://127.0.0.1/outside.html", outside.getDataString());

            // A link inside this page's own asset folder returns false, so the WebView loads it
            // itself and no activity is started.
            assertFalse(client.shouldOverrideUrlLoading(view, ASSETS + PAGES[page] + "/page2.html"));
            assertNull(shadowOf(activity).getNextStartedActivity());

            // A mivorio: link opens the other web page on the file its path names.
            String other = PAGES[1 - page];
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://" + other + "/page2.html"));
            Intent own = shadowOf(activity).getNextStartedActivity();
            assertEquals(activity.getPackageName() + "." + other, own.getComponent().getClassName());
            // Building the started activity from that intent checks that it loads the named path
            // and not index.html.
            MivorioActivity opened = Robolectric.buildActivity(pageClass(1 - page), own).setup().get();
            assertEquals(ASSETS + other + "/page2.html", shadowOf(webView(opened)).getLastLoadedUrl());
        }
    }

    @Test
    public void pageErrorOffersRetryAndRefreshReloadsTheFailedPage() {
        for (int page = 0; page < 2; page++) {
            ActivityController<? extends MivorioActivity> controller = open(page);
            MivorioActivity activity = controller.get();
            WebView view = webView(activity);
            WebViewClient client = client(activity);
            String url = ASSETS + PAGES[page] + "/index.html";
            // The load of url is reported as started before any errors come in. The asserts below
            // then tell a failure of url apart from a failure of another resource.
            client.onPageStarted(view, url, null);

            // A failed image of the page leaves the page alone.
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", ASSETS + "missing.png");
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
            assertNull(ShadowDialog.getLatestDialog());

            // A failure of the page's own URL swaps its content for about:blank and keeps url for
            // retry and refresh.
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", url);
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            client.onPageStarted(view, "about:blank", null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The positive button retries. Idling the looper runs the reload, which must load the
            // failed url, not the blank page.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(url, shadowOf(view).getLastLoadedUrl());

            // The view shows the blank page again, yet the refresh item must reload the failed
            // url.
            view.loadUrl("about:blank");
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertEquals(url, shadowOf(view).getLastLoadedUrl());

            // While paused the page still blanks, but no dialog is raised.
            ShadowDialog.reset();
            controller.pause();
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", url);
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void backWalksThePageHistoryFirst() {
        for (int page = 0; page < 2; page++) {
            MivorioActivity activity = open(page).get();
            WebView view = webView(activity);
            // Two history entries leave page2.html current with one step back available.
            shadowOf(view).pushEntryToHistory(ASSETS + PAGES[page] + "/index.html");
            shadowOf(view).pushEntryToHistory(ASSETS + PAGES[page] + "/page2.html");
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertEquals(1, shadowOf(view).getGoBackInvocations());
            assertEquals(ASSETS + PAGES[page] + "/index.html", view.getUrl());
            // After one step back the history is at its first entry, so the count stays at 1.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals(1, shadowOf(view).getGoBackInvocations());

            // Once the renderer is gone, Back leaves the page.
            client(activity).onRenderProcessGone(view, null);
            // The platform's Activity finishes on the up event of Back, so both down and up are
            // sent.
            activity.dispatchKeyEvent(back);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(activity.isFinishing());
        }
    }
}
