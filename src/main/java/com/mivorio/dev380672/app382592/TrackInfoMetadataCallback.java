package com.mivorio.dev380672.app382592;

final class TrackInfoMetadataCallback implements ShoutcastInfoFetcher.Listener {
	final Audio45795 audio;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio45795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		// Only errors -3 and -1 keep the stream's uri in lastBadHtml. Other errors are ignored.
		if (error == -3 || error == -1) {
			audio.lastBadHtml = html;
		}
	}
}
