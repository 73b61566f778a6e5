/*
 * Carries StreamMetadataTask's results for one item back to Audio45784: stream info goes on to
 * showTrackInfo, and some failures mark the uri in lastBadHtml.
 */
package com.mivorio.dev380672.app382592;

/**
 * Receives stream metadata for one audio item and forwards it to showTrackInfo.
 */
final class Audio45784_StreamInfoCallback implements StreamMetadataTask.Callback {
    final Audio45784 audio;
    final AudioItem item;

    Audio45784_StreamInfoCallback(Audio45784 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
        // The item captured at construction goes along with the reply.
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    public void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 keep the stream's uri in lastBadHtml, so its status page is
        // not fetched again; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = uri;
        }

    }
}
