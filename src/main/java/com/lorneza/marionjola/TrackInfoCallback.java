package com.lorneza.marionjola;

/**
 * Fills the track info dialog from fetched data for one item.
 */
final class TrackInfoCallback implements DialogCallback {
	final AudioItem item;
	final Audio258281 audio;

	TrackInfoCallback(Audio258281 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackData trackInfo) {
		// Remove progress indicator
		audio.removeDialog(3);
		// Clear old info
		audio.clearLastTrackInfo();
		// Update data
		audio.trackInfoTitle = item.title;
		// Without fetched data, artist, album and year stay empty while title and description
		// still come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.populateTrackInfo();
	
		audio.showingTrackInfo = true;
		audio.enablePlaylistDialogCancel();
		// Update dialog
		audio.showDialog(2);
	}

}
