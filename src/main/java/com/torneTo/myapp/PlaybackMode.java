package com.torneTo.myapp;

/**
 * How linked tracks are played. Stored by name in the app's preferences.
 */
public enum PlaybackMode {
    STREAM
}
