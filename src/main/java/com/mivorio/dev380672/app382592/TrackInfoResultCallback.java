/*
 * Once track metadata arrives, closes the loading dialog and shows the track-info dialog. The
 * dialog gets the item's title and description, plus artist, album and year from the metadata.
 */
package com.mivorio.dev380672.app382592;

final class TrackInfoResultCallback implements TrackMetadataListener {
	final Audio45795 audio;
	final AudioItem item;

	TrackInfoResultCallback(Audio45795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metaData) {
		audio.removeDialog(Audio45795.GET_TRACK_INFO_DIALOG);
		audio.dismissLoadingState();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (metaData != null) {
			audio.trackInfoArtist = metaData.artist;
			audio.trackInfoAlbum = metaData.album;
			audio.trackInfoYear = metaData.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoView();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio45795.TRACK_INFO_DIALOG);
	}
}
