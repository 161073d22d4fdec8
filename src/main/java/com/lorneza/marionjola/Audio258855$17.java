package com.lorneza.marionjola;

final class Audio258855$17 implements InfoCallback {
    final Audio258855 this$0;
    final AudioItem val$currentItem;

    Audio258855$17(Audio258855 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        val$currentItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is on screen.
        this$0.removeDialog(3);
        this$0.stopBlinking();
        this$0.trackInfoTitle = val$currentItem.title;

        // A null trackInfo still opens the dialog, with the artist, album and year left empty.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        // The shoutcast field is always cleared, so a value from an earlier track does not show.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;
        this$0.refreshAdapter();
        this$0.showingTrackInfo = true;
        this$0.showRefreshProgress();
        this$0.showDialog(2);
    }
}
