package com.lorneza.marionjola;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Audio268854 owner;

    TrackInfoFailedRunnable(final Audio268854 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
