/*
 * setCallback and setSurface return the player itself, so they chain before start(url, key), whose
 * key may be null. State is read back through isPlaying, isPaused and isStopped, with position and
 * duration in ms.
 */
package jalnenix.player

import android.view.Surface

/**
 * A session's player. Positions and durations are in ms, volume is 0..1.
 */
interface CastPlayer {
    fun setCallback(callback: PlayerListener): CastPlayer

    fun setSurface(surface: Surface): CastPlayer

    fun start(url: String, key: String?)

    fun getCurrentUrl(): String?

    fun play()

    fun pause()

    fun stop()

    fun release()

    fun seekTo(msec: Int)

    fun isPlaying(): Boolean

    fun isPaused(): Boolean

    fun isStopped(): Boolean

    fun getCurrentPosition(): Int

    fun getDuration(): Int

    fun getVolume(): Float

    fun setVolume(volume: Float)

    fun setMute(mute: Boolean)

    fun setLooping(looping: Boolean)

    /** true prefers smooth playing over picture quality. */
    fun setPreferOption(isPreferCaton: Boolean)
}
