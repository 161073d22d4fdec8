package com.lorneza.marionjola;

final class Audio258837$18 implements Runnable
{
	final Audio258837 outer;
	final AudioItem item;

	Audio258837$18(Audio258837 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio258837.access$5300(outer);
		Audio258837.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio258837.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
