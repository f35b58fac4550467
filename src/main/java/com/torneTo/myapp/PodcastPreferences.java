package com.torneTo.myapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the podcast settings from the app's default preferences file.
 */
public final class PodcastPreferences {
    static final String KEY_PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /**
     * The stored mode name, or STREAM when none is stored or the name is not a PlaybackMode.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        try {
            return PlaybackMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlaybackMode.STREAM;
        }
    }
}
