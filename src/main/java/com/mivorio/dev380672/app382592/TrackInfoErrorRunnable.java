/*
 * Closes the track-info loading dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev380672.app382592;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio45795 audio;

	TrackInfoErrorRunnable(Audio45795 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio45795.GET_TRACK_INFO_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
