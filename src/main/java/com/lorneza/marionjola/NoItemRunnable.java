package com.lorneza.marionjola;

import android.widget.Toast;

/**
 * Ends an info request that cannot be answered: it closes the progress dialog and shows a long
 * toast.
 */
final class NoItemRunnable implements Runnable {
    final Audio269708 activity;

    NoItemRunnable(Audio269708 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio269708.ITEM_INFO_DIALOG_ID);
        // Closes the progress dialog first so it does not stay open behind the message.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
