/*
 * Wraps a video engine behind the CastPlayer interface and reports its events to one
 * PlayerListener, tagged with sessionKey. start loads a URL and key, begins playback and marks the
 * player PREPARE. It then posts a one-second progress poll and a TIMEOUT watchdog on a main-looper
 * Handler. engineListener cancels both when preparation ends or fails, turns engine playback codes
 * into PlayerState through updateState, and forwards buffering, size and completion events. pause,
 * play and seekTo check the cached state and the engine duration. release cancels the pending
 * tasks before releasing the engine.
 */
package cast.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import jalnenix.player.CastPlayer
import jalnenix.player.PlayerListener
import common.log.AppLog2
import com.ss.ttvideoengine.TTVideoEngine
import com.ss.ttvideoengine.VideoEngineCallback
import com.ss.ttvideoengine.utils.Error

class TTCastPlayer(sessionKey: String, context: Context) :
    CastPlayer {
    /**
     * 超时处理
     */
    private val timeoutTask: Runnable = object : Runnable {
        // Fires only if neither onPrepared nor onError removes it within TIMEOUT, and it changes
        // neither the engine nor the state.
        override fun run() {
            logDebug("TimeoutRunnable run: called")
            callback?.onError(sessionKey, PlayerListener.ErrorType.ERR_TIMEOUT)
        }
    }

    /**
     * 获取进度
     */
    private val progressTask: Runnable = object : Runnable {
        override fun run() {
            // Forwards the engine's long option 63 to the listener unchanged as the progress
            // value.
            val progress = engine.getLongOption(63)
            callback?.onProgress(sessionKey, progress)
            // Reposts itself each second until removed. removeCallbacks drops every pending
            // posting, so one call ends the loop even when both start and onBufferStart posted it.
            handler.postDelayed(this, 1000L)
        }
    }
    private val sessionKey: String
    private var tag = "undefine"
    private var callback: PlayerListener? = null
    private val handler: Handler
    private val engine: TTVideoEngine
    /**
     * Changes only through updateState, which engine playback callbacks drive, so it can lag the
     * engine's own playbackState.
     */
    private var state: PlayerState = PlayerState.INIT
    private var currentUrl: String? = null
    /**
     * Set by onBufferStart and cleared by onBufferEnd or by entering the playing state, so each
     * buffering start gets exactly one end.
     */
    private var buffering = false

    /**
     * 跳转切片处理
     */
    private fun onSeekComplete(finish: Boolean) {
        callback?.onSeekComplete(sessionKey)
        // isPlaying is true for PREPARE or engine state 1, and play acts only in PAUSE, so only a
        // seek made while paused resumes playback.
        if (!isPlaying()) {
            play()
        }
    }

    override fun setMute(mute: Boolean) {
        logDebug("setMute: called, mute = $mute")
        engine.setIsMute(mute)
    }

    override fun getCurrentUrl(): String? {
        logDebug("getCurrentUrl: called, return $currentUrl")
        return currentUrl
    }

    override fun setCallback(callback: PlayerListener): CastPlayer {
        this.callback = callback
        return this
    }

    override fun isStopped(): Boolean {
        // engine playback state 0: stopped
        val ret = engine.playbackState == 0
        logDebug("isStopped: called, return $ret")
        return ret
    }

    override fun isPaused(): Boolean {
        // engine playback state 2: paused, 3: error
        val ret = engine.playbackState == 2 || engine.playbackState == 3
        logDebug("isPaused: called, return $ret")
        return ret
    }

    override fun start(url: String, key: String?) {
        logDebug("start: called, url = $url, key = $key")
        // An empty URL is ignored: no state change, no polling and no timeout.
        if (url.isNotEmpty()) {
            currentUrl = url
            // The callback is registered before play so that preparation events reach
            // engineListener.
            engine.setVideoEngineCallback(engineListener)
            engine.setDirectURL(currentUrl)
            engine.setDecryptionKey(key)
            // When the engine is still playing (state 1), it is stopped before restarting with the
            // new URL.
            if (engine.playbackState == 1) {
                engine.stop()
            }
            engine.play()
            updateState(PlayerState.PREPARE)
            // Progress polling runs during preparation and stops in onPrepared or onError.
            handler.post(progressTask)
            // If preparation takes longer than 30 000 ms, the listener receives ERR_TIMEOUT.
            handler.postDelayed(timeoutTask, TIMEOUT) // 超时机制
        }
    }

    override fun getCurrentPosition(): Int {
        return engine.currentPlaybackTime
    }

    override fun getDuration(): Int {
        val duration = engine.duration
        logDebug("getDuration: called, return $duration")
        return duration
    }

    override fun getVolume(): Float {
        val volume = engine.volume
        logDebug("getVolume: called, return $volume")
        // Normalises to 0..1 against the engine maximum, so volume 8 with a maximum of 16 returns
        // 0.5.
        return volume / engine.maxVolume
    }

    override fun isPlaying(): Boolean {
        // engine playback state 1: playing
        val ret = isState(PlayerState.PREPARE) || engine.playbackState == 1
        logDebug("isPlaying: called, return $ret")
        return ret
    }

    override fun pause() {
        logDebug("pause: called")
        // Ignored until the engine knows a positive duration and the last reported state is PLAY.
        if (hasDuration() && isState(PlayerState.PLAY)) {
            engine.pause()
        }
    }

    override fun play() {
        logDebug("play: called")
        // Resumes only from PAUSE, so after STOP a new start call is needed.
        if (hasDuration() && isState(PlayerState.PAUSE)) {
            engine.start()
        }
    }

    private fun hasDuration(): Boolean {
        return engine.duration > 0
    }

    override fun release() {
        logDebug("release: called")
        handler.removeCallbacks(timeoutTask)
        handler.removeCallbacks(progressTask)
        // Does not update state or notify the listener.
        engine.release() // 直接释放
    }

    private fun isState(state: PlayerState): Boolean {
        return this.state == state
    }

    override fun seekTo(msec: Int) {
        logDebug("seekTo: called, msec = $msec")
        // Seeks are dropped while the duration is still 0, as they are before preparation.
        if (hasDuration()) {
            engine.seekTo(msec) { finish -> onSeekComplete(finish) }
        }
    }

    override fun setLooping(looping: Boolean) {
    }

    override fun setPreferOption(isPreferCaton: Boolean) {
        logDebug("setPreferOption: called, isPreferCaton = $isPreferCaton")
        // Engine option 500: 1 prefers smooth playing over picture quality, 0 the reverse.
        engine.setIntOption(500, if (isPreferCaton) 1 else 0)
    }

    override fun setSurface(surface: Surface): CastPlayer {
        engine.setSurface(surface)
        return this
    }

    override fun setVolume(volume: Float) {
        logDebug("setVolume: called, volume = $volume")
        // Inverse of getVolume: 0.5 with a maximum of 16 sets 8 on both channels.
        val scaled = volume * engine.maxVolume
        engine.setVolume(scaled, scaled)
    }

    override fun stop() {
        logDebug("stop: called")
        // The STOP state arrives later through onPlaybackStateChanged code 0, not here.
        engine.stop()
    }

    private fun logDebug(msg: String) {
        AppLog2.debug("TTCastPlayer-$tag", "Player state = $state, $msg")
    }

    /**
     * 设置当前状态
     */
    private fun updateState(state: PlayerState) {
        // The state is stored before notifying, so a listener that calls isPlaying inside
        // onPlayStateChanged sees the new value.
        this.state = state
        callback?.onPlayStateChanged(sessionKey)
    }

    private val engineListener = object : VideoEngineCallback {
        override fun onBufferStart(reason: Int, afterFirstFrame: Int, action: Int) {
            logDebug("VideoEngineCallback onBufferStart: called, reason = $reason, afterFirstFrame = $afterFirstFrame, action = $action")
            buffering = true
            // Restarts progress polling so the listener keeps getting positions while playback
            // stalls.
            handler.post(progressTask)
            callback?.onBufferingStart(sessionKey)
        }

        override fun onBufferEnd(code: Int) {
            logDebug("VideoEngineCallback onBufferEnd: called, code = $code")
            buffering = false
            handler.removeCallbacks(progressTask)
            callback?.onBufferingEnd(sessionKey)
        }

        override fun onCompletion(engine: TTVideoEngine) {
            logDebug("onCompletion: called")
            callback?.onCompletion(sessionKey)
        }

        override fun onError(error: Error) {
            logDebug("onError: called, error = $error")
            handler.removeCallbacks(timeoutTask)
            handler.removeCallbacks(progressTask)
            // Engine error code -10000 is reported as ERR_TIMEOUT and every other code as
            // ERR_COMMON.
            if (error.code == -10000) {
                callback?.onError(sessionKey, PlayerListener.ErrorType.ERR_TIMEOUT)
            } else {
                callback?.onError(sessionKey, PlayerListener.ErrorType.ERR_COMMON)
            }
        }

        override fun onPlaybackStateChanged(engine: TTVideoEngine, playbackState: Int) {
            super.onPlaybackStateChanged(engine, playbackState)
            when (playbackState) {
                1 -> {
                    logDebug("onPlaybackStateChanged: called, playbackState = PLAYBACK_STATE_PLAYING")
                    updateState(PlayerState.PLAY)
                    // Playing resumed without an onBufferEnd, so the buffering episode is closed
                    // here and polling stops.
                    if (buffering) {
                        buffering = false
                        handler.removeCallbacks(progressTask)
                        callback?.onBufferingEnd(sessionKey)
                    }
                }
                2 -> {
                    logDebug("onPlaybackStateChanged: called, playbackState = PLAYBACK_STATE_PAUSED")
                    updateState(PlayerState.PAUSE)
                }
                0 -> {
                    logDebug("onPlaybackStateChanged: called, playbackState = PLAYBACK_STATE_STOPPED")
                    updateState(PlayerState.STOP)
                }
                3 -> {
                    logDebug("onPlaybackStateChanged: called, playbackState = PLAYBACK_STATE_ERROR")
                    updateState(PlayerState.ERROR)
                }
                else -> {
                    logDebug("onPlaybackStateChanged: called, playbackState = INVALID")
                }

            }
        }

        override fun onPrepare(engine: TTVideoEngine) {
            logDebug("onPrepare: called")
            callback?.onPrepare(sessionKey)
        }

        override fun onPrepared(engine: TTVideoEngine) {
            logDebug("onPrepared: called")
            // Preparation finished, so the watchdog and the start-time polling are no longer
            // needed.
            handler.removeCallbacks(timeoutTask)
            handler.removeCallbacks(progressTask)
            callback?.onPrepared(sessionKey)
        }

        override fun onSARChanged(num: Int, den: Int) {
            logDebug("onSARChanged: called, num = $num, den = $den")
            callback?.onSarChanged(sessionKey, num, den)
        }

        override fun onVideoSizeChanged(engine: TTVideoEngine, width: Int, height: Int) {
            logDebug("VideoEngineCallback onVideoSizeChanged: called, width/height = $width/$height")
            // Reports the engine's current videoWidth and videoHeight rather than the callback
            // arguments.
            callback?.onVideoSizeChanged(sessionKey, engine.videoWidth, engine.videoHeight)
        }
    }

    companion object {
        /**
         * 30 seconds, in milliseconds, for Handler.postDelayed.
         */
        const val TIMEOUT = 30 * 1000L
    }

    /**
     * 初始化
     */
    init {
        this.sessionKey = sessionKey
        // Empty session keys fall back to "undefine", which is used only in log tags.
        tag = sessionKey.takeIf { it.isNotEmpty() } ?: "undefine"
        // The main looper runs both timeoutTask and progressTask on the main thread.
        handler = Handler(Looper.getMainLooper())
        engine = TTVideoEngine(context, 0)
        // Fixed engine options are applied once, before any start call.
        engine.setIntOption(7, 1)
        engine.setIntOption(670, 1)
        engine.setIntOption(331, 0)
        engine.setIntOption(320, 1)
        // No callback is set yet, so this initial change notifies no one, and setCallback does not
        // replay it.
        updateState(PlayerState.INIT)
    }
}
