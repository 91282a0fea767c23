/*
 * Tells which session's video changed size, and its new width and height.
 */
package app.cast.api

interface VideoSizeListener {
    fun onVideoSizeChanged(sessionKey: String, width: Int, height: Int)
}
