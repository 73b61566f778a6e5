package com.mivorio.dev380672.app382592;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * PDF file viewer
 * Copies a bundled PDF asset and opens it in a PDF reader
 *
 */
public class Pdf24494 {

    public void runIntent(Context context) {
        // The application context is used only to read resources. Launches and the dialog use the
        // passed context, because a dialog needs a context that has a window.
        Context applicationContext = context.getApplicationContext();
        Resources res = applicationContext.getResources();
        // The resource holds the asset file name. An empty value means no PDF is set, and the
        // method does nothing.
        String pdf = res.getString(R.string.Pdf24494_pdf);

        if (!"".equals(pdf)) {
            // Create folders
            if (createActivityFolder(context)){
                // Copy the asset into the files folder
                File file = new File(context.getFilesDir(), pdf);
                // No URI is built unless the folder check and the copy both succeed. The authority
                // given to getUriForFile must match the provider declared in the manifest. The
                // file sits directly under the files directory, which must fall inside the
                // provider's configured paths, or getUriForFile throws.
                if (createProviderFile(context, pdf, file)) {

                    //Gets a content:// URI for the content provider
                    Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app382592", file);
                    // True when at least one activity can view the PDF. In that case any installed
                    // reader is used; otherwise the launch targets the single named reader
                    // package.
                    if (isPDFReaderInstalled(context, uri)) {
                        openUsingGenericViewer(context, uri);
                    }
                    else {
                        openUsingAdobe(context, uri);
                    }
                }
            }
        }
    }

    /**
     * create activity folder
     *
     * @return success
     */
    private boolean createActivityFolder(Context context) {
        // mkdirs runs only when the path is missing. An existing directory counts as success, and
        // a failed creation stops runIntent before the copy.
        File activityPath = new File(context.getFilesDir() + File.separator + "Pdf24494");
        boolean success = true;
        if (!activityPath.exists()) {
            success = activityPath.mkdirs();
        }
        return success;
    }

    /**
     * create provider file
     *
     * @return success
     */
    private boolean createProviderFile(Context context, String filename, File file) {
        // Recopying on every call keeps the file in step with the bundled asset. If a copy fails
        // midway, the partial file is removed on the next call.
        if (file.exists()) {
            // Delete so the file is recreated from the asset
            file.delete();
        }

        boolean success = true;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte[] buffer = new byte[1024];
        int read;

        try {
            inputStream = context.getAssets().open(filename);
            outputStream = new FileOutputStream(file);

            // read returns -1 at end of stream. At 1024 bytes per pass, a 2500-byte asset takes
            // three passes of 1024, 1024 and 452 bytes.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A missing asset or a write error reports failure, so runIntent opens nothing.
            success = false;
        } finally {
            // Each stream is closed on its own, so the output still closes when closing the input
            // fails.
            close(inputStream);
            close(outputStream);
        }
        return success;
    }

    /**
     * Null is skipped because an open may fail before its stream is assigned. Close errors are
     * only logged, so they never change the copy result.
     */
    private void close(Closeable c) {
        if (c == null)
            return;

        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the base PDF Intent
     * @param contentUri Intent PDF data source uri
     * @return Intent
     */
    private Intent getBasePDFIntent(Uri contentUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * Creates the base PDF Intent with permissions and type
     * @param contentUri Intent PDF data source uri
     * @return Intent
     */
    private Intent getDataAndTypePDFIntent(Uri contentUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "application/pdf");
        // This flag lets the receiving viewer read the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * Determines if the device has at least one PDF reader installed
     * @param contentUri Intent PDF data source uri
     * @return true if a reader was found
     */
    boolean isPDFReaderInstalled(Context context, Uri contentUri) {
        boolean installed = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(contentUri);
            // MATCH_DEFAULT_ONLY limits results to activities with the default category, the same
            // set an implicit startActivity can reach.
            List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && !resolveInfo.isEmpty())
                installed = true;
        }

        return installed;
    }

    /**
     * Force opens the PDF to be viewed in Adobe, offering to install it if missing
     * @param context Intent source context
     * @param contentUri Intent PDF data source uri
     */
    void openUsingAdobe(final Context context, Uri contentUri) {
        if (context == null && contentUri == null)
            return;

        Intent intent = getDataAndTypePDFIntent(contentUri);
        intent.setPackage("com.adobe.reader");
        try {
            // Throws ActivityNotFoundException when the named package is not installed or cannot
            // view this data, which leads to the install prompt.
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e1) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each store branch passes an app-store link first and a web link
                                // second to openStoreLink.
                                if (IntentHelper.isAmazonDevice()) {
                                    String pname = "com.adobe.reader";
                                    String amazonMarketPrefix = "amzn://apps/android?p=";
                                    String amazonWebPrefix = "http://www.amazon.com/gp/mas/dl/android?p=";

                                    IntentHelper.openStoreLink(context, amazonMarketPrefix + pname, amazonWebPrefix + pname);
                                }
                                else if (IntentHelper.isSamsungDevice()) {
                                    String storeUrl = IntentHelper.getAppUrl("com.adobe.reader");
                                    String webUrl = "http://www.samsungapps.com/topApps/search.as?q=PDF";

                                    IntentHelper.openStoreLink(context, storeUrl, webUrl);
                                }
                                else {
                                    String marketPrefix = "market://details?id=";
                                    String webPrefix = "https://play.google.com/store/apps/details?id=";
                                    String pname = "com.adobe.reader";

                                    IntentHelper.openStoreLink(context, marketPrefix + pname, webPrefix + pname);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                builder.create().show();
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }

        // Runs after every launch attempt, whether the viewer opened or the install prompt was
        // shown.
        Analytics.logEvent("PDF", contentUri.toString(), null);
    }

    /**
     * Opens the PDF to be viewed with a generic viewer
     * @param context Intent source context
     * @param contentUri Intent PDF data source uri
     */
    void openUsingGenericViewer(Context context, Uri contentUri) {
        if (context == null && contentUri == null)
            return;

        Intent intent = getDataAndTypePDFIntent(contentUri);
        try {
            // This launch carries the read grant. If no viewer accepts it, the fallback tries the
            // named reader and may end in the install prompt.
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e1) {
            openUsingAdobe(context, contentUri);
        }
    }
}
