/*
 * Background task that reads artist, album and year for the path or uri in params[0], using
 * MetadataTask's read and release helpers. It delivers the result, or null on failure, to the
 * listener on the UI thread.
 */
package com.mivorio.dev380672.app382592;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track given by file path or uri, as AssetMetadataTask does for assets.
 */
class FileMetadataTask extends MetadataTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    FileMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0]);
            return read(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            // This runs on success and on failure; no descriptor was opened here, so only the
            // retriever is released.
            release(retriever, null);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
