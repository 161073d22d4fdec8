package com.lorneza.marionjola;

/**
 * Passes stream metadata for the given item to the outer object and keeps the failure text for
 * some error codes.
 */
final class Audio258837$16 implements Downloader.DownloadListener
{
	final Audio258837 outer;
	final AudioItem item;

	Audio258837$16(Audio258837 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{ Audio258837.access$3300(outer, item, streammetadata); }

	@Override
	public final void onFailure(String s, int i)
	{
		// Only codes -3 and -1 keep the failure text; every other code is ignored.
		if(i != -3 && i != -1)
			return;
		else
		{
			outer.lastBadHtml = s;
			return;
		}
	}
}
