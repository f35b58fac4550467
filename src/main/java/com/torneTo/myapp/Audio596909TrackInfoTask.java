package com.torneTo.myapp;

    final class Audio596909TrackInfoTask implements Runnable {
        final AudioItem item; final Audio596909 outer;
        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            outer.prepareTrackInfoDialog();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.bindTrackInfo();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        Audio596909TrackInfoTask(Audio596909 audio596909, AudioItem item) {
            this.outer = audio596909;
            this.item = item;
        }
    }
