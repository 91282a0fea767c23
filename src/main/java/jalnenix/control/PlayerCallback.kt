/*
 * Player events as the app receives them, each tagged with the session key. Only onPrepared and
 * onError must be implemented; the rest do nothing by default. onPrepared and onVideoSizeChanged
 * also hand over the session's EzSessionInfo, and errors come as one of three codes.
 */
package jalnenix.control

import com.cyvarel.jalnenix.entity.EzSessionInfo

interface PlayerCallback {
    enum class PlayerErrorCode {
        ERR_TIMEOUT, ERR_COMMON, ERR_UNKNOWN
    }

    fun onPrepared(sessionKey: String, sessionInfo: EzSessionInfo)

    fun onPlayStateChanged(sessionKey: String, state: PlayerState.PlayState) {}

    fun onSeekComplete(sessionKey: String) {}

    fun onCompletion(sessionKey: String) {}

    fun onError(sessionKey: String, errorCode: PlayerErrorCode)

    fun onBufferingStart(sessionKey: String) {}

    fun onBufferingEnd(sessionKey: String) {}

    fun onBufferingUpdate(sessionKey: String, percent: Int) {}

    fun onProgress(sessionKey: String, currentPosition: Long) {}

    fun onVideoSizeChanged(sessionKey: String, sessionInfo: EzSessionInfo, width: Int, height: Int) {}
}
