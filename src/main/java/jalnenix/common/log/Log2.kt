/*
 * Sends d and e lines straight to android.util.Log at debug and error level.
 */
package jalnenix.common.log

import android.util.Log

object Log2 {
    val logger = Logger()

    class Logger {
        fun d(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        fun e(tag: String, msg: String) {
            Log.e(tag, msg)
        }
    }
}
