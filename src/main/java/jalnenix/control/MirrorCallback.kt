/*
 * Each call names the mirrored session by its session key.
 */
package jalnenix.control

/**
 * The app's controls of a session's mirror.
 */
interface MirrorCallback {
    fun sendMessage(sessionKey: String, message: String)

    fun setPlaying(sessionKey: String, isPlay: Boolean)
}
