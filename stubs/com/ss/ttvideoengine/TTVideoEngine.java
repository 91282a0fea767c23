// Stand-in for the video engine that hands playback to android.media.MediaPlayer: the engine
// itself. It is a renderer and is not rebuilt; this keeps only what TTCastPlayer calls.
package com.ss.ttvideoengine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.ss.ttvideoengine.utils.Error;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays one url at a time on a {@link MediaPlayer}. Playback state: 0 stopped, 1 playing, 2 paused,
 * 3 error; each change goes to {@link VideoEngineCallback#onPlaybackStateChanged}. Callbacks arrive
 * on the looper of the thread that created the engine (the main looper when that thread has none),
 * which is where the MediaPlayer posts its events. Times are in milliseconds. Volumes are in engine
 * units, 0..{@link #getMaxVolume()}, the music stream's maximum.
 */
public class TTVideoEngine {
    /** getLongOption key: the current playback position in ms. */
    private static final int KEY_CURRENT_POSITION = 63;

    private final MediaPlayer player = new MediaPlayer();
    private final Handler handler =
            new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final Map<Integer, Integer> intOptions = new HashMap<>();
    private final int maxVolume;
    private final Runnable sourceFailure = () -> fail(MediaPlayer.MEDIA_ERROR_IO);

    private VideoEngineCallback callback;
    private SeekCompletionListener seekListener;
    private String url;
    private String decryptionKey;
    private Surface surface;
    /** The url the MediaPlayer was last given. */
    private String sourceUrl;
    /** True from onPrepared until stop, error, a new play() source or release. */
    private boolean prepared;
    private int playbackState;
    private int videoWidth;
    private int videoHeight;
    private float leftVolume;
    private float rightVolume;
    private boolean mute;

    public TTVideoEngine(Context context, int type) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        leftVolume = maxVolume;
        rightVolume = maxVolume;
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (callback != null) {
                callback.onPrepared(this);
            }
            mp.start();
            setPlaybackState(1);
        });
        player.setOnCompletionListener(mp -> {
            setPlaybackState(0);
            if (callback != null) {
                callback.onCompletion(this);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            fail(what);
            return true;
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (callback != null) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    callback.onBufferStart(0, prepared ? 1 : 0, 0);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    callback.onBufferEnd(0);
                }
            }
            return false;
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            if (callback != null) {
                callback.onVideoSizeChanged(this, width, height);
            }
        });
        player.setOnSeekCompleteListener(mp -> {
            SeekCompletionListener listener = seekListener;
            seekListener = null;
            if (listener != null) {
                listener.onCompletion(true);
            }
        });
    }

    public void setDirectURL(String url) {
        this.url = url;
    }

    /** Kept only: MediaPlayer plays no encrypted streams. */
    public void setDecryptionKey(String key) {
        this.decryptionKey = key;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        player.setSurface(surface);
    }

    public void setVideoEngineCallback(VideoEngineCallback callback) {
        this.callback = callback;
    }

    /** Stores the option; MediaPlayer has no use for it. */
    public void setIntOption(int key, int value) {
        intOptions.put(key, value);
    }

    /** Key 63 answers the current playback position in ms; other keys answer 0. */
    public long getLongOption(int key) {
        return key == KEY_CURRENT_POSITION ? getCurrentPlaybackTime() : 0L;
    }

    /**
     * Starts the url set last: when it is already prepared and not stopped it just starts, otherwise
     * it prepares it afresh (onPrepare now; onPrepared and state 1 once the MediaPlayer is ready). A
     * url the MediaPlayer refuses ends in state 3 and onError, posted like the MediaPlayer's own.
     */
    public void play() {
        if (prepared && playbackState != 0 && url != null && url.equals(sourceUrl)) {
            start();
            return;
        }
        handler.removeCallbacks(sourceFailure);
        player.reset();
        prepared = false;
        seekListener = null;
        sourceUrl = url;
        videoWidth = 0;
        videoHeight = 0;
        try {
            player.setDataSource(url);
        } catch (IOException | RuntimeException e) {
            handler.post(sourceFailure);
            return;
        }
        player.setSurface(surface);
        applyVolume();
        player.prepareAsync();
        if (callback != null) {
            callback.onPrepare(this);
        }
    }

    /** Resumes a prepared stream. */
    public void start() {
        if (prepared) {
            player.start();
            setPlaybackState(1);
        }
    }

    public void pause() {
        if (prepared) {
            player.pause();
            setPlaybackState(2);
        }
    }

    /** Stops and drops the source; the next play() prepares it again. */
    public void stop() {
        handler.removeCallbacks(sourceFailure);
        player.reset();
        prepared = false;
        seekListener = null;
        sourceUrl = null;
        setPlaybackState(0);
    }

    /** Seeks a prepared stream and calls the listener once the MediaPlayer has completed it. */
    public void seekTo(int msec, SeekCompletionListener listener) {
        if (prepared) {
            seekListener = listener;
            player.seekTo(msec);
        }
    }

    /** Frees the MediaPlayer. The engine is not used afterwards and reports nothing more. */
    public void release() {
        handler.removeCallbacks(sourceFailure);
        callback = null;
        prepared = false;
        playbackState = 0;
        player.release();
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** The duration in ms, 0 until prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    /** The position in ms, 0 until prepared. */
    public int getCurrentPlaybackTime() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /** The volume in engine units, the mean of the two channels set last. */
    public float getVolume() {
        return (leftVolume + rightVolume) / 2;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    /** Sets the channels in engine units (0..maxVolume); the MediaPlayer gets them as fractions. */
    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        applyVolume();
    }

    /** Silences the MediaPlayer, or restores the volume set last. */
    public void setIsMute(boolean mute) {
        this.mute = mute;
        applyVolume();
    }

    private void applyVolume() {
        if (mute) {
            player.setVolume(0f, 0f);
        } else {
            player.setVolume(leftVolume / maxVolume, rightVolume / maxVolume);
        }
    }

    private void fail(int code) {
        prepared = false;
        setPlaybackState(3);
        if (callback != null) {
            callback.onError(new Error(code));
        }
    }

    private void setPlaybackState(int state) {
        if (state != playbackState) {
            playbackState = state;
            if (callback != null) {
                callback.onPlaybackStateChanged(this, state);
            }
        }
    }
}
