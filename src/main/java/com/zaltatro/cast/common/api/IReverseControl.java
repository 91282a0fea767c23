/*
 * The receiver reads these three getters to answer a sender's transport, position and duration
 * queries.
 */
package com.zaltatro.cast.common.api;

/**
 * Single-cast playback state read back for the sender. Times are milliseconds.
 */
public interface IReverseControl {
    int getDuration();

    int getCurrentPosition();

    /**
     * One of "PLAYING", "PAUSED_PLAYBACK", "STOPPED".
     */
    String getPlayState();
}
