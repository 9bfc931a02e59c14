package com.galrimex.ost.boruto.full.mp3;

final class Audio264010$18 implements Runnable {
    final Audio264010 this$0;
    final AudioItem val$item;

    Audio264010$18(Audio264010 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoDialog();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
