package com.lorneza.marionjola;

import android.widget.Toast;

final class Audio258864_ErrorRunnable implements Runnable {
	final Audio258864 owner;

	Audio258864_ErrorRunnable(final Audio258864 owner) {
		this.owner = owner;
	}

	/**
	 * Closes dialog 3 and shows a long toast; no track dialog is opened.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
