package com.lorneza.marionjola;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {

    final Audio268854 owner;
    final AudioItem item;

    TrackInfoDownloadListener(final Audio268854 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(StreamMetadata streamMetadata) {
        owner.trackInfoDownloaded(item, streamMetadata);
    }

    @Override
    public final void onDownloadError(String html, int httpStatus) {
        // Only these two status codes keep the returned HTML on the owner; other errors are
        // ignored here.
        if (httpStatus == -3 || httpStatus == -1) {
            owner.lastBadHtml = html;
        }
    }
}
