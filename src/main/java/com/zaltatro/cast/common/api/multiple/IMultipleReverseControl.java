/*
 * Each call carries the client id, so one receiver can serve several senders at once. The getters
 * feed a sender's queries, and the on* methods carry its commands.
 */
package com.zaltatro.cast.common.api.multiple;

/**
 * Multiple-cast control from senders, one client id per sender. Times are milliseconds, volume
 * 0..100.
 */
public interface IMultipleReverseControl {
    int getDuration(String clientId);

    int getCurrentPosition(String clientId);

    /**
     * One of "PLAYING", "PAUSED_PLAYBACK", "STOPPED".
     */
    String getPlayState(String clientId);

    void onPause(String clientId);

    void onPlay(String clientId, float rate);

    void onStop(String clientId);

    void onSeek(String clientId, long position, int strategy);

    void onSpeed(String clientId, float speed);

    /**
     * Volume here is 0..100, while IMultipleActiveControl.setPlayerVolume takes 0..1.
     */
    void onVolume(String clientId, int volume);

    /**
     * -1 means no volume for this client: the system music volume is reported instead.
     */
    default int getVolume(String clientId) {
        return -1;
    }

    /**
     * Stepping the volume up or down does nothing unless overridden.
     */
    default void onAddVolume(String clientId) {
    }

    default void onSubVolume(String clientId) {
    }
}
