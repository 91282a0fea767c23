/*
 * Gives every session a TTCastPlayer built from its session key and the application.
 */
package jalnenix.control.player

import android.app.Application
import cast.player.TTCastPlayer
import jalnenix.player.CastPlayer

object PlayerFactory {
    fun createPlayer(sessionKey: String, application: Application, url: String?): CastPlayer {
        return TTCastPlayer(sessionKey, application)
    }
}
