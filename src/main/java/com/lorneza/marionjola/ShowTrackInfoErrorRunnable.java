package com.lorneza.marionjola;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	final Audio258276 owner;

	ShowTrackInfoErrorRunnable(Audio258276 program)
	{
		this.owner = program;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast is shown.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
