/*
 * Holds a fixed session key, a changeable client id, and a CastInfo that starts null.
 */
package com.cyvarel.bytecast.entity

import com.zaltatro.cast.common.sink.CastInfo

/**
 * A session of ByteCastManager: its key, the newest full client id and that client's CastInfo.
 */
data class ByteInfo(val sessionKey: String, var clientId: String) {
    var castInfo: CastInfo? = null
}
