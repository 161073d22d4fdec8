package com.lorneza.marionjola;

final class Audio258864_ShowInfoRunnable implements Runnable {
	final Audio258864 owner;
	final AudioItem item;

	Audio258864_ShowInfoRunnable(final Audio258864 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's own title and description; the other fields are cleared
	 * to empty strings.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissProgress();
		// Called before the fields are assigned, so it cannot wipe the values set below.
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
