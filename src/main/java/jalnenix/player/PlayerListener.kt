/*
 * A CastPlayer reports each event with the session key, and onPlayStateChanged carries no state of
 * its own. Only onPrepare and onSarChanged have empty defaults. Implementers must handle every
 * other event, including video size and display size changes, which arrive separately, and both
 * error types.
 */
package jalnenix.player

/**
 * Events of a CastPlayer, keyed by session key.
 */
interface PlayerListener {
    enum class ErrorType {
        ERR_TIMEOUT, ERR_COMMON
    }

    fun onPrepare(sessionKey: String) {}

    fun onPrepared(sessionKey: String)

    /** The player's state changed; read it through the player's is* queries. */
    fun onPlayStateChanged(sessionKey: String)

    fun onSeekComplete(sessionKey: String)

    fun onBufferingStart(sessionKey: String)

    fun onBufferingEnd(sessionKey: String)

    fun onBufferingUpdate(sessionKey: String, percent: Int)

    fun onCompletion(sessionKey: String)

    fun onError(sessionKey: String, err: ErrorType)

    fun onProgress(sessionKey: String, currentPosition: Long)

    fun onVideoSizeChanged(sessionKey: String, width: Int, height: Int)

    fun onDisplaySizeChanged(sessionKey: String, width: Int, height: Int)

    fun onSarChanged(sessionKey: String, num: Int, den: Int) {}
}
