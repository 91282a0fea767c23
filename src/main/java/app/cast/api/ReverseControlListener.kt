/*
 * The getters answer a sender's questions about the session's player, and the on-methods carry its
 * commands; getPlayState may answer null instead of a state.
 */
package app.cast.api

/**
 * What a sender asks of a session's player: its state, and the controls it sends.
 */
interface ReverseControlListener {
    enum class ReversePlayState {
        PLAYING, PAUSED_PLAYBACK, STOPPED
    }

    /** volume is 0..100. */
    fun onSetVolume(sessionKey: String, volume: Int)

    fun getCurrentPosition(sessionKey: String): Int

    fun getPlayState(sessionKey: String): ReversePlayState?

    fun onStop(sessionKey: String)

    /** Answers 0..100. */
    fun onGetVolume(sessionKey: String): Int

    fun onSeek(sessionKey: String, position: Long)

    fun getDuration(sessionKey: String): Int

    fun onPlay(sessionKey: String, speed: Float)

    fun onPause(sessionKey: String)
}
