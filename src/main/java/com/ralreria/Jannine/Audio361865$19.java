package com.ralreria.Jannine;

import android.widget.Toast;

final class Audio361865$19 implements Runnable {
    final Audio361865 activity;

    Audio361865$19(Audio361865 audio361865) {
        this.activity = audio361865;
    }

    @Override
    public final void run() {
        // The Toast length 1 is LENGTH_LONG; dialog 3 is dismissed first so it does not stay over
        // the message.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
