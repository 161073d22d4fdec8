package com.lorneza.marionjola;

/**
 * Passes download results for one item to the player activity.
 */
final class AudioItemListener implements DownloadListener {
	final AudioItem item;
	final Audio258281 audio;

	AudioItemListener(Audio258281 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onComplete(StreamMetadata metaData) {
		audio.showTrackInfo(item, metaData);
	}

	@Override
	public final void onError(String message, int errorCode) {
		switch (errorCode) {
		// Only error codes -3 and -1 keep the message; other codes are dropped.
		case -3:
		case -1:
			audio.lastBadHtml = message;
			break;
		default:
			break;
		}
	}

}
