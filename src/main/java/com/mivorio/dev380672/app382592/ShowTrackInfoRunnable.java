/*
 * Replaces the track-info loading dialog with the track-info dialog for an item. It fills only the
 * title and description and blanks the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev380672.app382592;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio45795 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio45795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio45795.GET_TRACK_INFO_DIALOG);
		audio.dismissLoadingState();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
		audio.showDialog(Audio45795.TRACK_INFO_DIALOG);
	}
}
