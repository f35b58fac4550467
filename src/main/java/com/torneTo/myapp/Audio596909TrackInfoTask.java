/*
 * Shows the track-info dialog for an item when there is no metadata result: only title and
 * description come from the item, and artist, album, year and Shoutcast are left blank.
 */
package com.torneTo.myapp;

    final class Audio596909TrackInfoTask implements Runnable {
        final AudioItem item; final Audio596909 outer;
        @Override
        public final void run() {
            outer.removeDialog(Audio596909.DIALOG_GETTING_TRACK_INFO);
            outer.clearTrackInfo();
            // Unlike the listener, this prepares the dialog before the fields are set. Binding
            // still comes before the dialog is shown.
            outer.prepareTrackInfoDialog();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.bindTrackInfo();
            outer.showingTrackInfo = true;
            outer.showDialog(Audio596909.DIALOG_TRACK_INFO);
        }

        Audio596909TrackInfoTask(Audio596909 audio596909, AudioItem item) {
            this.outer = audio596909;
            this.item = item;
        }
    }
