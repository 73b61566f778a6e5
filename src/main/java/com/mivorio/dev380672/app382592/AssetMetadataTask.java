package com.mivorio.dev380672.app382592;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Opens a track packed in the assets with MediaMetadataRetriever. A track that opens completes with
 * the empty Shoutcast record; one that does not is a failure.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
            return ShoutcastInfo.empty();
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            release(retriever, params[0]);
        }
    }
}
