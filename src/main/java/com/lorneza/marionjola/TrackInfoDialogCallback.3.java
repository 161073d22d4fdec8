package com.lorneza.marionjola;

final class TrackInfoDialogCallback implements DialogCallback {

    final Audio268854 owner;
    final AudioItem item;

    TrackInfoDialogCallback(final Audio268854 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        owner.removeDialog(3);
        owner.cancelProgressTimer();
        // use the track data if present, otherwise leave artist, album and year empty
        owner.trackInfoTitle = item.title;
        if (trackData != null) {
            owner.trackInfoArtist = trackData.artist;
            owner.trackInfoAlbum = trackData.album;
            owner.trackInfoYear = trackData.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoAlbumVisibility();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
