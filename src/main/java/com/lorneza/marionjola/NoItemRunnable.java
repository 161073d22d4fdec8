package com.lorneza.marionjola;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    final Audio269708 this$0;

    NoItemRunnable(Audio269708 audio) {
        super();
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Closes dialog 3 first so it does not stay open behind
        // the message.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
