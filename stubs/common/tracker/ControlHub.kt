/*
 * Stand-in for the analytics service that the player and mirror controllers track the end-cast
 * dialog and ratio changes with: each event is logged.
 */
package common.tracker

import android.util.Log

enum class AnalyticsEvent {
    Cancel, Agree
}

object ControlHub {
    class InternalTracker private constructor() {
        fun trackEndCastDialogShown() {
            Log.i(TAG, "end cast dialog shown")
        }

        fun trackEndCastChoice(choice: AnalyticsEvent) {
            Log.i(TAG, "end cast choice = $choice")
        }

        fun trackPhotoRatioChange(from: String, to: String) {
            Log.i(TAG, "ratio changed, from = $from, to = $to")
        }

        companion object {
            private const val TAG = "InternalTracker"
            private val tracker = InternalTracker()

            fun getInstance(context: Any): InternalTracker = tracker
        }
    }
}
