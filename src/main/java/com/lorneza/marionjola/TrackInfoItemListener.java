package com.lorneza.marionjola;

/**
 * Forwards downloader callbacks for one track to its owner.
 */
final class TrackInfoItemListener implements Downloader.DownloadListener
{
	final AudioItem item;
	final Audio258276 owner;

	TrackInfoItemListener(Audio258276 program, AudioItem trackInfoItem)
	{
		this.owner = program;
		this.item = trackInfoItem;
	}

	@Override
	public final void onStreamMetadata(StreamMetadata metadata)
	{
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String html, int errorState)
	{
		// Only these error states keep the returned text
		switch (errorState)
		{
		// Only error states -3 and -1 keep the returned text in lastBadHtml. All other states are
		// ignored.
		case -3:
		case -1:
			this.owner.lastBadHtml = html;
			break;
		}
	}
}
