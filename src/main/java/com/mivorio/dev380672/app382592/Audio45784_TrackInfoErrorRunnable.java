/*
 * A Runnable for Audio45784 that ends a track-info request which failed.
 */
package com.mivorio.dev380672.app382592;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio45784_TrackInfoErrorRunnable implements Runnable {
	final Audio45784 audio;
	
	Audio45784_TrackInfoErrorRunnable(Audio45784 audio) {
		this.audio = audio;
	}

	public void run() {
		this.audio.removeDialog(3);
        // The activity itself serves as the toast's Context.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
