package com.torneTo.myapp;

/**
 * Receives a track's tags for the track info dialog; info may be null when none were found.
 */
interface DialogListener {
    void onTrackInfo(TrackInfo info);
}
