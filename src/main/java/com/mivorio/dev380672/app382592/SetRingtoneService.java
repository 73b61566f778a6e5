/*
 * Runs on the IntentService worker thread, handling one intent at a time. It reads the track's
 * bytes from the app's assets, from a plain file path or from a content uri. It then inserts a new
 * audio row in the MediaStore flagged for the chosen sound type, copies the bytes into it, and
 * sets that row as the system default for the type. The result goes out as a local broadcast,
 * which is sent whether or not the copy worked.
 */
package com.mivorio.dev380672.app382592;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound: adds a copy of it to the MediaStore in
 * the matching public folder and makes that the default for its type. Broadcasts
 * RINGTONE_SET when done and ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev380672.app382592.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev380672.app382592.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev380672.app382592.SetRingtoneService.RINGTONE_TYPE";

    private static final String RINGTONE_SET = "com.mivorio.dev380672.app382592.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.mivorio.dev380672.app382592.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A RingtoneManager type constant; without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR and becomes RINGTONE_SET only after the copy and the default change
        // succeed, so any early exit reports failure.
        String action = ERROR;
        try {
            // Assets are relative to the playlist folder, as the pages open them
            String path = item.uri;
            InputStream in;
            // There are three sources. An asset path is taken relative to the playlist folder. A
            // path with no scheme, such as "/sdcard/a.mp3", is opened as a file. Anything else
            // goes through the content resolver.
            if (item.isAsset()) {
                if (folder != null && !"".equals(folder)) {
                    path = folder + "/" + path;
                }
                in = getAssets().open(path);
            }
            else if (Uri.parse(path).getScheme() == null) {
                in = new FileInputStream(path);
            }
            else {
                in = getContentResolver().openInputStream(Uri.parse(path));
            }

            // Ringtone and notification types each get their own folder; any other type value
            // falls through to the alarms folder.
            String dirName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            // The file name is the last segment of the path: "Audio45784/bell.mp3" gives
            // "bell.mp3".
            String name = Uri.parse(path).getLastPathSegment();
            ContentValues values = new ContentValues();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // From Android 10 (Q), the location goes into RELATIVE_PATH and the row goes into the
            // external audio table.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore places the copy in the folder itself
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
            }
            else {
                // Before Q, the row names an absolute file path in the public folder, and the
                // folder is created first if needed.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                String file = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, file);
                table = MediaStore.Audio.Media.getContentUriForPath(file);
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Example: "bell.mp3" gives the extension "mp3", which the platform's map turns into
            // "audio/mpeg". An unknown extension stores null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Exactly one of these flags is true for the three known types. IS_MUSIC is false, so
            // the row is marked as not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // insert can return null. In that case nothing is copied and ERROR is broadcast.
            Uri uri = getContentResolver().insert(table, values);

            if (uri != null) {
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until the end of the input stream.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                finally {
                    // The output is closed even when the copy throws. The exception then skips the
                    // default change and the success action.
                    out.close();
                }
                // The new row becomes the default only after its data is fully written.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = RINGTONE_SET;
            }
            in.close();
        }
        catch (IOException e) {
            // The failure is only logged; the broadcast below still carries ERROR.
            e.printStackTrace();
        }

        Intent broadcast = new Intent(action);
        // Every category on an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT as well as the action.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast reaches only receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
