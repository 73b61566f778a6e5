/*
 * Copies a PDF named by a string resource from the app's assets into private storage and opens it
 * in another app through a FileProvider content URI. runIntent runs the steps in order and stops
 * at the first failure. It then launches any PDF viewer if the package manager finds one, and
 * otherwise targets one fixed reader package. A failed generic launch also falls back to that
 * package, and if the package is absent a dialog offers store links.
 */
package com.mivorio.dev380672.app382592;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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

public class Pdf24501 {
	/**
	 * True when the directory already exists or mkdirs succeeded; on false runIntent gives up.
	 */
	private boolean createActivityFolder(Context context) {
		File dataDir = new File(context.getFilesDir() + File.separator + "Pdf24501");
		if (dataDir.exists() || dataDir.mkdirs()) return true;
		return false;
	}

	private boolean createProviderFile(Context context, String source, File destination) {
		// Deletes an older copy so each run rewrites the file from the asset; the outcome of
		// delete is not checked.
		if (destination.exists()) destination.delete();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(source);
			out = new FileOutputStream(destination);
			byte[] buff = new byte[1024];

			int read;
			// The loop exits when read returns -1; for a 2500-byte asset it performs writes of
			// 1024, 1024 and 452 bytes.
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
			return true;
		} catch (IOException ex) {
			// On an IOException while opening or copying, false is returned and runIntent ends
			// before creating a URI.
			ex.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private void close(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private Intent getBasePDFIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private Intent getDataAndTypePDFIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// Gives the viewer app read permission on the content URI; without it the file could not
		// be opened.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	// True as soon as at least one app can view the PDF
	boolean isPDFReaderInstalled(Context context, Uri uri) {
		if (context == null) return false;
		Intent intent = getBasePDFIntent(uri);
		// MATCH_DEFAULT_ONLY restricts the list to activities that accept CATEGORY_DEFAULT, as
		// startActivity does.
		List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return (apps != null && !apps.isEmpty());
	}

	void openUsingAdobe(final Context context, Uri uri) {
		if (context != null && uri != null) {
			Intent intent = getDataAndTypePDFIntent(uri);
			intent.setPackage("com.adobe.reader");

			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				//Show dialog prompting user to go to an app store
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Adobe Reader")
							.setCancelable(true)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Checks run in order and the first true one decides; each
									// branch passes IntentHelper two links, and the second branch
									// obtains its first link from getAppUrl.
									if (IntentHelper.isAmazonDevice()) {
										IntentHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
									} else if (IntentHelper.isSamsungDevice()) {
										String url = IntentHelper.getAppUrl("com.adobe.reader");
										IntentHelper.openStoreLink(context, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
									} else {
										IntentHelper.openStoreLink(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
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
			// Happens after the launch or the dialog, but not when context or uri is null.
			Analytics.logEvent("PDF", uri.toString(), null);
		}
	}

	void openUsingGenericViewer(Context context, Uri uri) {
		if (context != null && uri != null) {
			Intent intent = getDataAndTypePDFIntent(uri);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				openUsingAdobe(context, uri);
			}
		}
	}

	public void runIntent(Context context) {
		String filename = context.getApplicationContext().getResources().getString(R.string.Pdf24501_pdf);
		if (filename.isEmpty()) return;
		if (!createActivityFolder(context)) return;
		File pdfFile = new File(context.getFilesDir(), filename);
		if (!createProviderFile(context, filename, pdfFile)) return;
		// The authority must match a FileProvider declared by the app, with shared paths that
		// include the file, or this throws.
		Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app382592", pdfFile);

		if (isPDFReaderInstalled(context, uri)) {
			openUsingGenericViewer(context, uri);
		} else {
			openUsingAdobe(context, uri);
		}
	}

}
