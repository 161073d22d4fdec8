package com.lorneza.marionjola;

import android.widget.Toast;

/**
 * Failure path for a track info lookup: closes the progress dialog and shows a long toast.
 */
final class Audio267262$19 implements Runnable {
	final Audio267262 audio;

	Audio267262$19(Audio267262 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
