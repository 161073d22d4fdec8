package com.lorneza.marionjola;

/**
 * Fills the owner's info fields from a track info result and then switches dialog 3 to dialog 2.
 */
final class TrackInfoDialogCallback implements InfoCallback
{
    final Audio258873 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Audio258873 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.releaseTrackInfoLock();

        owner.infoTitle = item.title;

        // A null result leaves artist, album and year empty, so the dialog still shows title and
        // description.
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        owner.infoShoutcast = "";
        owner.infoDescription = item.description;

        owner.initInfoColors();

        owner.showingTrackInfo = true;
        // Locks are released before showDialog(2), so the dialog's own actions are not blocked.
        owner.releaseAllLocks();
        owner.showDialog(2);
    }
}
