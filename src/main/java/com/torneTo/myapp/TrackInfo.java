package com.torneTo.myapp;

/**
 * A track's tags as the track info dialog shows them.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
