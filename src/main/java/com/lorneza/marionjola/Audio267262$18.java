package com.lorneza.marionjola;

/**
 * Fallback when no track data is available: shows the info dialog with only the item's title and
 * description.
 */
final class Audio267262$18 implements Runnable {
	final Audio267262 audio;
	final AudioItem item;

	Audio267262$18(Audio267262 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideTrackInfoProgress();
		// Unlike the callback, this prepares the dialog before the fields are filled;
		// refreshTrackInfoText below then updates the text.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
