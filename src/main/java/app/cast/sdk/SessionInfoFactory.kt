/*
 * Turns a ByteInfo and the session's two controllers into the SessionInfo passed to
 * ProtocolListener; the private constructor leaves instance as the only factory.
 */
package app.cast.sdk

import app.cast.api.MirrorController
import app.cast.api.ProtocolController
import com.cyvarel.bytecast.entity.ByteInfo
import com.cyvarel.icast.entity.SessionInfo

class SessionInfoFactory private constructor() {

    fun create(
        byteInfo: ByteInfo,
        protocolController: ProtocolController,
        mirrorController: MirrorController
    ): SessionInfo {
        val castInfo = byteInfo.castInfo
        // Without castInfo, url and mediaTitle are null and castType and mimeType are 0.
        return SessionInfo(
            sessionKey = byteInfo.sessionKey,
            clientId = byteInfo.clientId,
            url = castInfo?.url,
            mediaTitle = castInfo?.mediaTitle,
            castType = castInfo?.castType ?: 0,
            mimeType = castInfo?.mimeType ?: 0,
            protocolController = protocolController,
            mirrorController = mirrorController,
        )
    }

    companion object {
        val instance = SessionInfoFactory()
    }
}
