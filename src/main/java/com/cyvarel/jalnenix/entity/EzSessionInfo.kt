/*
 * Copies one session's fields out of a SessionInfo into an object keyed by the session key, which
 * never changes. convert2EzSessionInfo is the only way to build one, and later reports go through
 * update(). The fields can be changed only there.
 */
package com.cyvarel.jalnenix.entity

import app.cast.api.MirrorController
import app.cast.api.ProtocolController
import com.cyvarel.icast.entity.SessionInfo

/**
 * The app's view of a session, kept up to date from the cast service's SessionInfo.
 */
class EzSessionInfo private constructor(val sessionKey: String) {
    var clientId: String = ""
        private set
    var url: String? = null
        private set
    var title: String? = null
        private set
    var castType: Int = 0
        private set
    var mimeType: Int = 0
        private set
    var protocolController: ProtocolController? = null
        private set
    var mirrorController: MirrorController? = null
        private set

    /**
     * Overwrites every field, nulls included, so a report without a url or controller clears the
     * old one.
     */
    fun update(sessionInfo: SessionInfo) {
        clientId = sessionInfo.clientId
        url = sessionInfo.url
        title = sessionInfo.mediaTitle
        castType = sessionInfo.castType
        mimeType = sessionInfo.mimeType
        protocolController = sessionInfo.protocolController
        mirrorController = sessionInfo.mirrorController
    }

    /**
     * Leaves out both controllers.
     */
    override fun toString(): String {
        return "EzSessionInfo(sessionKey=$sessionKey, clientId=$clientId, url=$url, title=$title, castType=$castType, mimeType=$mimeType)"
    }

    companion object {
        fun convert2EzSessionInfo(sessionInfo: SessionInfo): EzSessionInfo {
            return EzSessionInfo(sessionInfo.sessionKey).apply { update(sessionInfo) }
        }
    }
}
