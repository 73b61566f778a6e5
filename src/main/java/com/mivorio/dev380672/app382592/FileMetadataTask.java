package com.mivorio.dev380672.app382592;

import android.media.MediaMetadataRetriever;

/**
 * Opens a track given by file path or uri with MediaMetadataRetriever, as AssetMetadataTask does
 * for assets.
 */
class FileMetadataTask extends MetadataTask<String> {
    FileMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0]);
            return ShoutcastInfo.empty();
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            release(retriever, null);
        }
    }
}
