/*
 * Fills the activity's shared track-info fields from an item's title and description alone, then
 * shows the track-info dialog.
 */
package com.lorneza.marionjola;

final class FallbackInfoRunnable implements Runnable {
    final Audio269708 activity;

    FallbackInfoRunnable(Audio269708 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: shows the track-info dialog with only title
        // and description filled.
        activity.removeDialog(Audio269708.ITEM_INFO_DIALOG_ID);
        activity.pendingInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // Blanked so that values left over from an earlier track do not appear in the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog reopens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio269708.TRACK_INFO_DIALOG_ID);
    }

    final AudioItem item;
}
