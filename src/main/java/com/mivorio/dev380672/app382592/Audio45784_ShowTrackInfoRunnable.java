/*
 * A Runnable that opens Audio45784's track-info dialog for an item when no tag or stream data is
 * available.
 */
package com.mivorio.dev380672.app382592;

/**
 * Shows dialog 2 with only the item's own title and description; artist, album, year and shoutcast
 * fields are left blank.
 */
final class Audio45784_ShowTrackInfoRunnable implements Runnable {
	final Audio45784 audio;
	final AudioItem item;
	
	Audio45784_ShowTrackInfoRunnable(Audio45784 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public void run() {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		// prepareTrackInfo runs here before the fields are filled, the reverse of
		// Audio45784_MetadataCallback's order.
		this.audio.prepareTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Views are refreshed after every field is set and before dialog 2 opens.
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
