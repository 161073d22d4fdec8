package com.lorneza.marionjola;

final class Audio258855$16 implements ItemInfoFetcher.ItemListener {
    final Audio258855 this$0;
    final AudioItem val$currentItem;

    Audio258855$16(Audio258855 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        val$currentItem = item;
    }

    @Override
    public final void onInfo(ItemInfo info) {
        this$0.showTrackInfo(val$currentItem, info);
    }

    @Override
    public final void onError(String errData, int errType) {
        // Only error types -3 and -1 keep their data in lastHtml. All other errors are ignored.
        switch (errType) {
            case -3:
            case -1:
                this$0.lastHtml = errData;
                break;
            default:
                break;
        }
    }
}
