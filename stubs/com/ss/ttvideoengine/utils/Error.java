// Stand-in for the video engine that hands playback to android.media.MediaPlayer: an engine error.
package com.ss.ttvideoengine.utils;

/**
 * An error the engine reports through {@code VideoEngineCallback.onError}. The code is the
 * MediaPlayer's error code ({@code what}); -10000 is the engine's timeout code.
 */
public class Error {
    public final int code;

    public Error(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "Error{code=" + code + "}";
    }
}
