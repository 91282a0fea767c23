/*
 * Commands for one mirrored session, chosen by its session key.
 */
package app.cast.api

interface MirrorController {
    fun sendMessage(sessionKey: String, message: String)

    fun muteMirror(sessionKey: String, mute: Boolean)
}
