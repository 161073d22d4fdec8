package com.lorneza.marionjola;

import android.widget.Toast;

final class Audio258837$19 implements Runnable
{
	final Audio258837 outer;

	Audio258837$19(Audio258837 audio)
	{ outer = audio; }

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
