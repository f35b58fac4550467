/*
 * Forwards metadata results for one AudioItem to its owning Audio596909: a loaded StreamInfo goes
 * to prepareTrackInfo, and the HTML of a response with error -1 or -3 is stored in lastBadHtml.
 */
package com.torneTo.myapp;

    final class Audio596909TrackLoadListener implements MetadataTask.LoadListener {
        final AudioItem item; final Audio596909 outer;
        @Override
        public final void onLoaded(StreamInfo streamInfo) {
            outer.prepareTrackInfo(item, streamInfo);
        }

        @Override
        public final void onResponse(String html, int error) {
            if (error == -3 || error == -1) {
                outer.lastBadHtml = html;
            }

        }

        Audio596909TrackLoadListener(Audio596909 audio596909, AudioItem item) {
            this.outer = audio596909;
            this.item = item;
        }
    }
