/*
 * Each session event carries the session key and the session's SessionInfo, so one listener can
 * follow many sessions; onTips alone names no session and takes only a case number.
 */
package app.cast.api

import com.cyvarel.icast.entity.SessionInfo

/**
 * Session events of a cast service, keyed by session key.
 */
interface ProtocolListener {
    fun onStart(sessionKey: String, sessionInfo: SessionInfo)

    fun onCast(sessionKey: String, sessionInfo: SessionInfo)

    fun onUpdate(sessionKey: String, sessionInfo: SessionInfo)

    fun onStop(sessionKey: String, sessionInfo: SessionInfo)

    /** errorType -1 is a timeout, -2 a common error, anything else unknown. */
    fun onError(sessionKey: String, sessionInfo: SessionInfo, errorType: Int)

    /** case 1: the media type is not supported. */
    fun onTips(case: Int)
}
