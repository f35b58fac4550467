package com.torneTo.myapp;

/**
 * What a stream's status page tells: status, listener counts, bitrate (kbps) and the song playing.
 * empty() is the shared "no information" instance that callers compare against by identity.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
               int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when no song is known. */
    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
