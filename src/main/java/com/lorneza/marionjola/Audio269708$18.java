package com.lorneza.marionjola;

final class Audio269708$18 implements Runnable {
    final Audio269708 this$0;

    Audio269708$18(Audio269708 audio, AudioItem audio_item) {
        super();
        this.this$0 = audio;
        item = audio_item;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: shows dialog 2 with only title and location
        // filled.
        this.this$0.removeDialog(3);
        Audio269708.access$5300(this.this$0);
        Audio269708.access$5500(this.this$0);
        // Fields are set after access$5500 here, unlike the InfoCallback path, which sets them
        // before it.
        this.this$0.trackTitle = item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackLocation = item.location;
        Audio269708.access$5100(this.this$0);
        this.this$0.trackInfoChanged = true;
        this.this$0.showDialog(2);
    }

    final AudioItem item;
}
