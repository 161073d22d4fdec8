package com.lorneza.marionjola;

/**
 * Shows the info dialog with the item's title and description only, with all other fields empty.
 */
final class ShowTrackInfoTask implements Runnable
{
    final Audio258873 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio258873 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.releaseTrackInfoLock();
        owner.releaseAllLocks();

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;

        owner.initInfoColors();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
