package com.lorneza.marionjola;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; the 1 equals Toast.LENGTH_LONG.
 */
final class ShowTrackInfoErrorTask implements Runnable
{
    final Audio258873 owner;

    ShowTrackInfoErrorTask(Audio258873 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
