/*
 * Runs for the outer screen when track info can't be had: it removes the getting-info dialog, then
 * shows a long toast.
 */
package com.torneTo.myapp;

import android.widget.Toast;

    final class Audio596909TrackErrorTask implements Runnable {
        final Audio596909 outer;
        @Override
        public final void run() {
            outer.removeDialog(Audio596909.DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audio596909TrackErrorTask(Audio596909 audio596909) {
            this.outer = audio596909;
        }
    }
