/*
 * Stand-in for the analytics service that the controller reports playback controls to: each
 * event is logged.
 */
package jalnenix.common.analytics

import android.util.Log

enum class ControlRole {
    Initiator, Receiver
}

object ControlHub {
    class Analytics private constructor() {
        fun reportPlay(role: ControlRole) {
            Log.i(TAG, "play, role = $role")
        }

        fun reportPause(role: ControlRole) {
            Log.i(TAG, "pause, role = $role")
        }

        fun reportSeek(role: ControlRole, forward: Boolean) {
            Log.i(TAG, "seek, role = $role, forward = $forward")
        }

        companion object {
            private const val TAG = "Analytics"
            private val analytics = Analytics()

            fun getInstance(context: Any): Analytics = analytics
        }
    }
}
