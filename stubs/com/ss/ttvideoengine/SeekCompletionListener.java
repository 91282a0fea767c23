// Stand-in for the video engine that hands playback to android.media.MediaPlayer: the seek listener.
package com.ss.ttvideoengine;

/**
 * Told once a seek started by {@link TTVideoEngine#seekTo} has completed.
 */
public interface SeekCompletionListener {
    void onCompletion(boolean success);
}
