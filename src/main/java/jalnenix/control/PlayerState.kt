/*
 * Every call names the session by its key, and positions are Int. getPlayState returns a nullable
 * PlayState whose names match the transport strings PLAYING, PAUSED_PLAYBACK and STOPPED.
 */
package jalnenix.control

/**
 * Controls and reads the player of a session, as the app's controller views use it.
 */
interface PlayerState {
    enum class PlayState {
        PLAYING, PAUSED_PLAYBACK, STOPPED
    }

    fun setMute(sessionKey: String, isMuted: Boolean)

    fun pause(sessionKey: String)

    fun play(sessionKey: String)

    fun seekTo(sessionKey: String, position: Int)

    fun getCurrentPosition(sessionKey: String): Int

    fun getDuration(sessionKey: String): Int

    fun getPlayState(sessionKey: String): PlayState?

    fun setPreferOption(sessionKey: String, isPreferCaton: Boolean)
}
