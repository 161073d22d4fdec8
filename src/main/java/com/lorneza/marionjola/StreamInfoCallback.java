/*
 * Forwards download callbacks for one audio item to the activity: ready metadata is shown as that
 * item's track info, and a status code of -3 or -1 records the stream URI in lastBadHtml.
 */
package com.lorneza.marionjola;

final class StreamInfoCallback implements DownloadListener {
    final Audio269708 activity;

    StreamInfoCallback(Audio269708 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onStatusMessage(String streamUri, int code) {
        if (code == -3 || code == -1) {
            activity.lastBadHtml = streamUri;
        }
    }

    final AudioItem item;
}
