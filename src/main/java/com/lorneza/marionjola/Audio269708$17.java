package com.lorneza.marionjola;

final class Audio269708$17 implements InfoCallback {
    final Audio269708 this$0;

    Audio269708$17(Audio269708 audio, AudioItem audio_item) {
        super();
        this.this$0 = audio;
        item = audio_item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed before dialog 2 is shown with the new track fields.
        this.this$0.removeDialog(3);
        Audio269708.access$5300(this.this$0);
        this.this$0.trackTitle = item.title;
        if (trackinfo != null) {
            this.this$0.trackArtist = trackinfo.artist;
            this.this$0.trackAlbum = trackinfo.album;
            this.this$0.trackYear = trackinfo.year;
        } else {
            // Empty strings rather than null, so dialog 2 can show the fields without null checks.
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackLocation = item.location;
        Audio269708.access$5100(this.this$0);
        // Set after the fields are filled so the flag never marks a half-updated track.
        this.this$0.trackInfoChanged = true;
        Audio269708.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }

    final AudioItem item;
}
