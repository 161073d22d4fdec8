package com.lorneza.marionjola;

final class StreamInfoCallback implements DownloadListener {
    final Audio269708 this$0;

    StreamInfoCallback(Audio269708 audio, AudioItem audio_item) {
        super();
        this.this$0 = audio;
        item = audio_item;
    }

    @Override
    public final void onMetadataReady(StreamMetadata item_info) {
        // Passes the item captured at construction, not the one in the callback, to the outer
        // activity's handler.
        this.this$0.showTrackInfo(item, item_info);
    }

    @Override
    public final void onStatusMessage(String s, int i) {
        // Only codes -3 and -1 are kept as the stream error message; other status codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = s;
        }
    }

    final AudioItem item;
}
