package com.lorneza.marionjola;

final class Audio258855$18 implements Runnable {
	final Audio258855 this$0;
	final AudioItem val$currentItem;

	Audio258855$18(Audio258855 audio, AudioItem item) {
		super();
		this$0 = audio;
		val$currentItem = item;
	}

	@Override
	public final void run() {
		// This fallback shows the dialog with only the item's title and description when no track
		// info is available.
		this$0.removeDialog(3);
		this$0.stopBlinking();
		this$0.showRefreshProgress();
		// Every field is reset, so nothing from a previous track remains before refreshAdapter.
		this$0.trackInfoTitle = val$currentItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentItem.description;
		this$0.refreshAdapter();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
