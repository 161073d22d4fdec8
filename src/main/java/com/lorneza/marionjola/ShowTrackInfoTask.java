package com.lorneza.marionjola;

/**
 * Shows the info dialog with only the item's title and description, without fetched data.
 */
final class ShowTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio258281 audio;

	ShowTrackInfoTask(Audio258281 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// The progress dialog is removed before the info dialog is shown.
		audio.removeDialog(3);
		audio.clearLastTrackInfo();
		audio.enablePlaylistDialogCancel();
		// Show empty track info
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.populateTrackInfo();
		audio.showingTrackInfo = true;
		// Show dialog
		audio.showDialog(2);
	}

}
