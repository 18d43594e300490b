package com.ralreria.Jannine;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast in its place, without opening the info
 * dialog.
 */
final class Audio361866_TrackInfoFailedRunnable implements Runnable {
	Audio361866_TrackInfoFailedRunnable(Audio361866 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Removed before the toast so no progress dialog stays up behind the message.
		owner.removeDialog(Audio361866.PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	final Audio361866 owner;
}
