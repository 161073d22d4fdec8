package com.lorneza.marionjola;

final class TrackInfoRunnable implements Runnable {

    final Audio268854 owner;
    final AudioItem item;

    TrackInfoRunnable(final Audio268854 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelProgressTimer();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoAlbumVisibility();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
