/*
 * Tests the PDF launcher entries against a package manager that only knows the apps a test
 * installs. tap clicks a home row and runs pending main-thread work, install registers a fake
 * activity with an intent filter, and read drains a stream. With a viewer installed, a PDF entry
 * must start a VIEW intent for a content URI that the app's provider maps to a fresh copy of the
 * bundled asset. Without a viewer, a dialog offers the store app, or its web page when there is
 * none. With activity checks off, the reader package is started directly.
 */
package com.mivorio.dev380672.app382592;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * The PDF documents (launcher entries 4..11), one of each code family: Pdf24494 (entry 4) and
 * Pdf24498 (entry 8).
 */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {
    private MivorioHomeActivity home;
    private ShadowPackageManager packages;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it read in a static cache; each test has its own files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Each test gets a new home activity, built through its full start-up.
        home = Robolectric.buildActivity(MivorioHomeActivity.class).setup().get();
        packages = shadowOf(home.getPackageManager());
        // Only what a test installs can be started.
        shadowOf(home.getApplication()).checkActivities(true);
    }

    private void tap(int entry) {
        // The entry is a list position; 4 is the first PDF document.
        shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(entry);
        // Runs the work the click posted, so a started activity or dialog is there when the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ComponentName install(String packageName, IntentFilter filter) {
        // The activity is named after the package plus ".Main", e.g. org.example.viewer.Main.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(component);
        // The filter decides which intents this fake activity answers.
        packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        // Copies 512 bytes at a time until read reports no more, then closes the input.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void opensTheBundledPdfInAnInstalledViewer() throws Exception {
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        install("org.example.viewer", pdf);
        // One id per code family; 4 + pdfId - 24494 gives entries 4 and 8.
        for (int pdfId : new int[] {24494, 24498}) {
            String name = "Pdf" + pdfId + ".pdf";
            // A stale copy from an earlier run is replaced by the asset.
            FileOutputStream stale = new FileOutputStream(new File(home.getFilesDir(), name));
            // 4096 zero bytes, which the tap must replace with the asset.
            stale.write(new byte[4096]);
            stale.close();

            tap(4 + pdfId - 24494);
            // The viewer installed above is the only one able to answer the intent.
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/pdf", intent.getType());
            assertEquals("content", intent.getData().getScheme());
            // The URI's authority is the app's package name.
            assertEquals("com.mivorio.dev380672.app382592", intent.getData().getAuthority());
            // Without the read grant, the viewer could not open the content URI.
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The provider maps the URI to the copied file, which holds the asset's bytes.
            Cursor file = home.getContentResolver().query(intent.getData(), null, null, null, null);
            assertTrue(file.moveToFirst());
            assertEquals(name, file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            byte[] bytes = read(new FileInputStream(new File(home.getFilesDir(), name)));
            // The provider reports the size of the copied file.
            assertEquals(bytes.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
            file.close();
            // The copy matches the asset byte for byte, so the stale bytes are gone.
            assertArrayEquals(read(home.getAssets().open(name)), bytes);
            // Each asset must hold its own document id, so one entry cannot open the other's file.
            assertTrue(new String(bytes, "US-ASCII").contains("(Document " + pdfId + ")"));
        }
    }

    @Test
    public void withoutViewerOffersAdobeReaderFromTheStoreOrItsWebPage() throws Exception {
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // Kept so the store app can be removed later.
        ComponentName store = install("org.example.store", market);

        tap(4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing is started until the dialog's Yes is pressed.
        assertNull(shadowOf(home).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes sends a market: link for the reader package to the store app.
        assertEquals("market://details?id=com.adobe.reader", shadowOf(home).getNextStartedActivity().getDataString());

        // With no store app, Yes opens the store's web page in the browser.
        packages.removeActivity(store);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        install("org.example.browser", web);
        // Entry 8, from the other code family, must fall back in the same way.
        tap(8);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.adobe.reader",
                shadowOf(home).getNextStartedActivity().getDataString());

        // A reader that the viewer query does not see is started by its package, with read access.
        shadowOf(home.getApplication()).checkActivities(false);
        // Both families must start the reader package directly.
        for (int entry : new int[] {4, 8}) {
            tap(entry);
            Intent adobe = shadowOf(home).getNextStartedActivity();
            assertEquals("com.adobe.reader", adobe.getPackage());
            // The read grant lets the reader open the content URI it is given.
            assertTrue((adobe.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }
}
