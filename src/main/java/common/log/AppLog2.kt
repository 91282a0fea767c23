/*
 * Logs through android.util.Log: debug() at debug level, logger.log at info level.
 */
package common.log

import android.util.Log

/**
 * The app's logger over android.util.Log.
 */
object AppLog2 {

    val logger = Logger2

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    object Logger2 {
        fun log(tag: String, msg: String) {
            Log.i(tag, msg)
        }
    }
}
