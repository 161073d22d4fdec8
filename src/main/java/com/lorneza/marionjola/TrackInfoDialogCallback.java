package com.lorneza.marionjola;

final class TrackInfoDialogCallback implements DialogCallback
{
	final AudioItem item;
	final Audio258276 owner;

	TrackInfoDialogCallback(Audio258276 program, AudioItem trackInfoItem)
	{
		this.owner = program;
		this.item = trackInfoItem;
	}

	@Override
	public final void onTrackInfo(TrackData metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.stopBlink();
		this.owner.trackInfoTitle = this.item.title;
		if (metadata != null)
		{
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		}
		else
		{
			// Empty strings replace missing metadata, so the dialog never shows values from the
			// previous track.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshList();
		// The flag is set before dialog 2 is shown.
		this.owner.showingTrackInfo = true;
		this.owner.startProgress();
		this.owner.showDialog(2);
	}
}
