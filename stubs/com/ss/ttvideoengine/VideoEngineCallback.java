// Stand-in for the video engine that hands playback to android.media.MediaPlayer: the engine's
// callback, fed from the MediaPlayer's listeners.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.utils.Error;

/**
 * Engine events. They arrive on the looper the engine was created on (the MediaPlayer's looper).
 */
public interface VideoEngineCallback {
    /**
     * Playback state: 0 stopped, 1 playing, 2 paused, 3 error.
     */
    default void onPlaybackStateChanged(TTVideoEngine engine, int playbackState) {
    }

    void onBufferStart(int reason, int afterFirstFrame, int action);

    void onBufferEnd(int code);

    void onCompletion(TTVideoEngine engine);

    void onError(Error error);

    void onPrepare(TTVideoEngine engine);

    void onPrepared(TTVideoEngine engine);

    void onSARChanged(int num, int den);

    void onVideoSizeChanged(TTVideoEngine engine, int width, int height);
}
