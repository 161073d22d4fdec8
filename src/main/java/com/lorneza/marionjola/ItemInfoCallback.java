package com.lorneza.marionjola;

final class ItemInfoCallback implements InfoCallback {
    final Audio269708 activity;

    ItemInfoCallback(Audio269708 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackData data) {
        // The progress dialog is closed before the track-info dialog is shown with the new track
        // fields.
        activity.removeDialog(Audio269708.ITEM_INFO_DIALOG_ID);
        activity.pendingInfoTask = null;
        activity.pendingItem = null;
        // The title and description come from the list item, not from the file's tags.
        activity.trackInfoTitle = item.title;
        if (data != null) {
            activity.trackInfoArtist = data.artist;
            activity.trackInfoAlbum = data.album;
            activity.trackInfoYear = data.year;
        } else {
            // Empty strings rather than null, so the track-info dialog can show the fields without
            // null checks.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The stream field stays blank for a file's tags.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top for each new track.
        activity.trackInfoScrollY = 0;
        // Set after the fields are filled so the flag never marks a half-updated track.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio269708.TRACK_INFO_DIALOG_ID);
    }

    final AudioItem item;
}
