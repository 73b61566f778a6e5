/*
 * Fills Audio45784's track-info fields from an item plus the tag metadata read for it, then opens
 * dialog 2.
 */
package com.mivorio.dev380672.app382592;

final class Audio45784_MetadataCallback implements MetadataSupport.MetadataCallback {
	final Audio45784 audio;
	final AudioItem item;
	
	Audio45784_MetadataCallback(Audio45784 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Title and description always come from the item. When metadata is null, artist, album and
	 * year are blank instead. Dialog 3 is removed before dialog 2 is shown.
	 */
	public void onMetadata(TrackMetadata metadata) {
		// Removed first, so dialog 3 is gone before dialog 2 opens.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();

		this.audio.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The shoutcast field is always blanked on this path.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		// Unlike Audio45784_ShowTrackInfoRunnable, prepareTrackInfo runs here after the fields are
		// set and showingTrackInfo is true.
		this.audio.prepareTrackInfo();
		// Shown last, after every field is filled and the views refreshed.
		this.audio.showDialog(2);
	}

}
