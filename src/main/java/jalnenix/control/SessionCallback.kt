/*
 * Session events come with the session key and the session's EzSessionInfo, and onCast, onStop and
 * onError must be implemented. In the tests, a set URI brings onStart, and Play or a 600 ms wait
 * brings onCast.
 */
package jalnenix.control

import com.cyvarel.jalnenix.entity.EzSessionInfo

interface SessionCallback {
    enum class SessionError {
        ERR_COMMON, ERR_TIMEOUT, ERR_UNKNOWN
    }

    enum class SessionTip {
        CASE_UNSUPPORTED_MIME
    }

    fun onStart(sessionKey: String, sessionInfo: EzSessionInfo) {}

    fun onCast(sessionKey: String, sessionInfo: EzSessionInfo)

    fun onUpdate(sessionKey: String, sessionInfo: EzSessionInfo) {}

    fun onStop(sessionKey: String, sessionInfo: EzSessionInfo)

    fun onError(sessionKey: String, sessionInfo: EzSessionInfo, error: SessionError)

    fun onTips(tip: SessionTip) {}
}
