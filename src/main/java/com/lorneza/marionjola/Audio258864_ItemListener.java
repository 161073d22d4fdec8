package com.lorneza.marionjola;

final class Audio258864_ItemListener implements MetadataReader.ItemListener {
	final Audio258864 owner;
	final AudioItem item;

	Audio258864_ItemListener(Audio258864 from, AudioItem item) {
		owner = from;
		this.item = item;
	}
	
	@Override
	public final void onItemInfo(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	/**
	 * Only codes -3 and -1 keep the returned HTML; every other code is ignored.
	 */
	@Override
	public final void onItemError(String html, int msgId) {
		switch(msgId) {
		case -3:
		case -1:
			// Overwrites any earlier value, so only the most recent failing page is kept.
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
