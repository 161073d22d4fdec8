package com.lorneza.marionjola;

final class Audio258837$17 implements DialogCallback
{
	final Audio258837 outer;
	final AudioItem item;

	Audio258837$17(Audio258837 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackData trackdata)
	{
		outer.removeDialog(3);
		Audio258837.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if(trackdata != null)
		{
			outer.trackInfoArtist = trackdata.artist;
			outer.trackInfoAlbum = trackdata.album;
			outer.trackInfoYear = trackdata.year;
		} else
		{
			// Empty strings instead of null, so the fields can be shown without null checks.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio258837.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio258837.access$5500(outer);
		outer.showDialog(2);
	}
}
