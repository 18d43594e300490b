package com.ralreria.Jannine;

import android.widget.Toast;

/**
 * Failure path: it leaves every track info field untouched and opens no dialog, only a toast.
 */
final class Audio361863_TrackInfoFailedRunnable implements Runnable {
    final Audio361863 activity;

    Audio361863_TrackInfoFailedRunnable(Audio361863 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The progress dialog is dismissed first so it does not stay over the message.
        this.activity.removeDialog(Audio361863.PROGRESS_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
