package com.lorneza.marionjola;

final class ItemInfoCallback implements InfoCallback {
    final Audio269708 this$0;

    ItemInfoCallback(Audio269708 audio, AudioItem audio_item) {
        super();
        this.this$0 = audio;
        item = audio_item;
    }

    @Override
    public final void onTrackInfo(TrackData trackinfo) {
        // Dialog 3 is closed before dialog 2 is shown with the new track fields.
        this.this$0.removeDialog(3);
        this.this$0.pendingInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = item.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            // Empty strings rather than null, so dialog 2 can show the fields without null checks.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set after the fields are filled so the flag never marks a half-updated track.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final AudioItem item;
}
