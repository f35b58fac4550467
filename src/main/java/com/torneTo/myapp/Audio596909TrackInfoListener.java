/*
 * Takes the TrackInfo fetched for one item and fills the outer screen's track-info fields from it,
 * then swaps the getting-info dialog for the track-info dialog. Title and description always come
 * from the item; the other fields come from the result.
 */
package com.torneTo.myapp;

    final class Audio596909TrackInfoListener implements DialogListener {
        final AudioItem item; final Audio596909 outer;
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(Audio596909.DIALOG_GETTING_TRACK_INFO);
            outer.clearTrackInfo();
            outer.trackInfoTitle = item.title;
            // With a null result, artist, album and year become empty strings, not null. Shoutcast
            // is blanked in both cases.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // Here the fields are bound and showingTrackInfo is set before prepareTrackInfoDialog
            // runs. The dialog is shown last.
            outer.bindTrackInfo();
            outer.showingTrackInfo = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(Audio596909.DIALOG_TRACK_INFO);
        }

        Audio596909TrackInfoListener(Audio596909 audio596909, AudioItem item) {
            this.outer = audio596909;
            this.item = item;
        }
    }
