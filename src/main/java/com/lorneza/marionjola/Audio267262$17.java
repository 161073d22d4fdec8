package com.lorneza.marionjola;

/**
 * Callback for a finished track info lookup; closes the progress dialog and opens the track info
 * dialog.
 */
final class Audio267262$17 implements DialogCallback {
	final Audio267262 audio;
	final AudioItem item;

	Audio267262$17(Audio267262 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackData trackData) {
		audio.removeDialog(3);
		audio.hideTrackInfoProgress();
		audio.trackInfoTitle = item.title;
		if (trackData != null) {
			audio.trackInfoArtist = trackData.artist;
			audio.trackInfoAlbum = trackData.album;
			audio.trackInfoYear = trackData.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoText();
		// The flag is set before showDialog so the dialog setup sees it.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
