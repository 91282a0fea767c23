package app.cast.api

import android.widget.FrameLayout

/**
 * What the app asks of a session's protocol.
 */
interface ProtocolController {
    /** Shows the session's mirror in the container. */
    fun startMirror(sessionKey: String, container: FrameLayout)

    /** Ends the session's cast and forgets the session. */
    fun disconnect(sessionKey: String)

    /** Forgets the session without ending its cast. */
    fun grab(sessionKey: String)
}
