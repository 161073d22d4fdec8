package com.lorneza.marionjola;

final class ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio258276 owner;

	ShowTrackInfoRunnable(Audio258276 program, AudioItem trackInfoItem)
	{
		this.owner = program;
		this.item = trackInfoItem;
	}

	@Override
	public final void run()
	{
		// Same steps as the dialog callback but with no metadata. Here progress starts before the
		// fields are filled.
		this.owner.removeDialog(3);
		this.owner.stopBlink();
		this.owner.startProgress();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshList();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
