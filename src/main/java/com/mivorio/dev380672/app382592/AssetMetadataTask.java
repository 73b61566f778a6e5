/*
 * Runs a MediaMetadataRetriever over one asset file descriptor in the background and passes the
 * TrackMetadata built by the inherited read helper to a listener once the task completes. The
 * inherited release helper runs on every path.
 */
package com.mivorio.dev380672.app382592;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track packed in the assets with MediaMetadataRetriever; a track that cannot
 * be read hands null to the listener.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    AssetMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick this track out of the larger packed file the asset descriptor
            // points into.
            retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
            return read(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            // Runs after success and failure alike, so retriever and descriptor both reach
            // release.
            release(retriever, params[0]);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
