package com.lorneza.marionjola;

final class FallbackInfoRunnable implements Runnable {
    final Audio269708 this$0;

    FallbackInfoRunnable(Audio269708 audio, AudioItem audio_item) {
        super();
        this.this$0 = audio;
        item = audio_item;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: shows dialog 2 with only title and description
        // filled.
        this.this$0.removeDialog(3);
        this.this$0.pendingInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final AudioItem item;
}
