package com.ralreria.Jannine;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast in its place, without opening the info
 * dialog.
 */
final class Audio361866$19 implements Runnable {
	Audio361866$19(Audio361866 audio361866) {
		owner = audio361866;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	final Audio361866 owner;
}
