/*
 * Removes dialog 3 on an Audio361859 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ralreria.Jannine;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio361859 audio;
	TrackInfoFailedRunnable(Audio361859 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		//noinspection ConstantConditions
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
