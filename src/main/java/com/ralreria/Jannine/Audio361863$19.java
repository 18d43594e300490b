package com.ralreria.Jannine;

import android.widget.Toast;

final class Audio361863$19 implements Runnable {
    final Audio361863 activity;

    Audio361863$19(Audio361863 audio361863) {
        this.activity = audio361863;
    }

    @Override
    public final void run() {
        // The Toast length 1 is LENGTH_LONG; dialog 3 is dismissed first so it does not stay over
        // the message.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
