package com.torneTo.myapp;

    final class Audio596909$17 implements DialogListener {
        final AudioItem val$item; final Audio596909 this$0;
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this$0.removeDialog(3);
            this$0.clearTrackInfo();
            this$0.trackInfoTitle = val$item.title;
            if (trackInfo != null) {
                this$0.trackInfoArtist = trackInfo.artist;
                this$0.trackInfoAlbum = trackInfo.album;
                this$0.trackInfoYear = trackInfo.year;
            } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            this$0.bindTrackInfo();
            this$0.showingTrackInfo = true;
            this$0.prepareTrackInfoDialog();
            this$0.showDialog(2);
        }

        Audio596909$17(Audio596909 audio596909, AudioItem item) {
            this.this$0 = audio596909;
            this.val$item = item;
        }
    }
