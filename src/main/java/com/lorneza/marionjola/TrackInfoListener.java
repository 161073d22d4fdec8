package com.lorneza.marionjola;

/**
 * Forwards stream info results to the owner and keeps the response text for error codes -1 and -3.
 */
final class TrackInfoListener implements StreamInfoTask.ItemListener
{
    final Audio258873 owner;
    final AudioItem item;

    TrackInfoListener(Audio258873 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemInfo(ItemInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String response, int errorCode)
    {
        switch (errorCode)
        {
        // Only these two codes keep the response; any other error is ignored.
        case -1:
        case -3:
            owner.lastBadHtml = response;
            break;
        }
    }
}
