package com.cyvarel.icast.entity

import app.cast.api.MirrorController
import app.cast.api.ProtocolController

/**
 * One session's cast as a cast service reports it. castType 1 is a url cast, 2 a mirror cast.
 */
data class SessionInfo(
    val sessionKey: String,
    val clientId: String,
    val url: String?,
    val mediaTitle: String?,
    val castType: Int,
    val mimeType: Int,
    val protocolController: ProtocolController?,
    val mirrorController: MirrorController?,
)
