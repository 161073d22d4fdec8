package com.lorneza.marionjola;

final class Audio258864_DialogCallback implements DialogCallback {
	final Audio258864 owner;
	final AudioItem item;

	Audio258864_DialogCallback(final Audio258864 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and the progress display before showing dialog 2 with the track details.
	 */
	@Override
	public final void onInfoLoaded(TrackData packed) {
		owner.removeDialog(3);
		owner.dismissProgress();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with title and description from the item and empty
		// artist, album and year.
		if(packed != null) {
			owner.trackInfoArtist = packed.artist ;
			owner.trackInfoAlbum = packed.album;
			owner.trackInfoYear = packed.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		// Called after the fields are bound, unlike the runnable path, which resets first.
		owner.resetTrackInfo();
		owner.showDialog(2);
	}
}
