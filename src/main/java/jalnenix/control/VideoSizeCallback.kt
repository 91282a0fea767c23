/*
 * Reports a session's new video width and height together with its EzSessionInfo.
 */
package jalnenix.control

import com.cyvarel.jalnenix.entity.EzSessionInfo

interface VideoSizeCallback {
    fun onVideoSizeChanged(sessionKey: String, width: Int, height: Int, sessionInfo: EzSessionInfo)
}
