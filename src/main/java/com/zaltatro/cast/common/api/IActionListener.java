/*
 * Receives the owning sender's pause, play, stop, seek and volume requests, and the CastInfo of
 * each accepted URI.
 */
package com.zaltatro.cast.common.api;

import com.zaltatro.cast.common.sink.CastInfo;

/**
 * Single-cast control from the sender whose URI was taken. Positions are milliseconds.
 */
public interface IActionListener {
    void onPause();

    void onPlay(float rate);

    void onStop();

    void onSeek(long position, int strategy);

    /**
     * @param volume 0..100
     */
    void onVolume(int volume);

    void onSetUrlSuccess(CastInfo castInfo);
}
