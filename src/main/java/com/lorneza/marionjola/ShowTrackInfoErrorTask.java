package com.lorneza.marionjola;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a toast when track info cannot be fetched.
 */
final class ShowTrackInfoErrorTask implements Runnable {
	final Audio258281 audio;

	ShowTrackInfoErrorTask(Audio258281 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
