/*
 * Stand-in for the analytics service that the aspect-ratio bar reports the end-cast dialog and
 * ratio changes to: each event is logged.
 */
package common.analytics

import android.util.Log

enum class AnalyticsEvent {
    Cancel, Agree
}

object ControlHub {
    class Analytics private constructor() {
        fun reportEndDialogShown() {
            Log.i(TAG, "end dialog shown")
        }

        fun reportEndDialogResult(result: AnalyticsEvent) {
            Log.i(TAG, "end dialog result = $result")
        }

        fun reportRatioChanged(from: String, to: String) {
            Log.i(TAG, "ratio changed, from = $from, to = $to")
        }

        companion object {
            private const val TAG = "Analytics"
            private val analytics = Analytics()

            fun of(context: Any): Analytics = analytics
        }
    }
}
