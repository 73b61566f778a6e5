/*
 * Abstract AsyncTask base for background metadata reads. Subclasses open a MediaMetadataRetriever
 * in doInBackground, fill a result through read, free it through release and deliver it in
 * onPostExecute. Listener is a separate result form carrying a ShoutcastInfo or a failure.
 */
package com.mivorio.dev380672.app382592;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads the details of one track in the background; each task hands its result to its callback on
 * the UI thread.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * The form of a result that Audio45795's CallbackFile and CallbackStream take.
     */
    interface Listener {
        void onCompleted(ShoutcastInfo info);

        void onFailure();
    }

    /**
     * Artist, album and year of the track the retriever has open; a missing tag is null.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        // extractMetadata returns null for an absent tag, so each field may be null independently
        // of the others.
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    /**
     * Frees the retriever and closes the track's descriptor, if any.
     */
    static void release(MediaMetadataRetriever retriever, Closeable source) {
        try {
            // The retriever is released before the source is closed. An IOException from close is
            // printed and not rethrown, so callers never see a checked exception.
            retriever.release();
            if (source != null) {
                source.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
