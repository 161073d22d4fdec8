package com.lorneza.marionjola;

/**
 * Download listener for one item; only error codes -3 and -1 keep the returned HTML.
 */
final class Audio267262$16 implements Downloader.DownloadListener {
	final Audio267262 audio;
	final AudioItem item;

	Audio267262$16(Audio267262 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			// No break is needed: the default case that follows is empty.
			audio.lastHtml = html;
		default:
		}
	}
}
