package com.mivorio.dev380672.app382592;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads the details of one track in the background. A null result reports a failure; any other
 * result is handed to the listener on the UI thread.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    interface Listener {
        void onCompleted(ShoutcastInfo info);

        void onFailure();
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onCompleted(info);
        }
        else {
            listener.onFailure();
        }
    }

    /**
     * Frees the retriever and closes the track's descriptor, if any.
     */
    static void release(MediaMetadataRetriever retriever, Closeable source) {
        try {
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
