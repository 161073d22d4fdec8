package com.lorneza.marionjola;

import android.widget.Toast;

final class Audio258855$19 implements Runnable {
	final Audio258855 this$0;

	Audio258855$19(Audio258855 audio) {
		super();
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration value of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first so the toast
		// is not hidden behind it.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
