/*
 * Formats millisecond times as clock strings such as 01:05 or 1:02:05. Integer division drops the
 * leftover milliseconds.
 */
package cast.view.controller

import java.util.Formatter
import java.util.Locale

object TimeFormatter {
        /**
         * 自动格式化视频文件播放时长
         * @param position 当前播放的进度
         * @param duration 视频文件总体时长
         *
         * @return 基于本地语种的格式化过后的时间字串
         */
        fun formatPosition(position: Int, duration: Int): String {
                // showHour is true once duration reaches 3,600,000 ms, so positions in a long
                // video keep an hour field. Position 65,000 with duration 4,000,000 gives
                // "0:01:05"; with duration 600,000 it gives "01:05".
                val showHour = duration / 3600000 > 0

                val totalSeconds = position / 1000
                val seconds = totalSeconds % 60
                val minutes = totalSeconds / 60 % 60
                val hours = totalSeconds / 3600

                val formatBuilder = StringBuilder()
                // Each call creates its own Formatter writing into a fresh builder, using the
                // default locale.
                val formatter = Formatter(formatBuilder, Locale.getDefault())
                if (hours > 0 || showHour) {
                        return formatter.format(
                                "%d:%02d:%02d",
                                hours, minutes, seconds
                        ).toString()
                }
                return formatter.format("%02d:%02d", minutes, seconds).toString()
        }

        /**
         * 完整视频时长的转换。
         */
        fun formatDuration(duration: Int): String {
                val totalSeconds = duration / 1000
                val seconds = totalSeconds % 60
                val minutes = totalSeconds / 60 % 60
                val hours = totalSeconds / 3600

                val formatBuilder = StringBuilder()
                val formatter = Formatter(formatBuilder, Locale.getDefault())

                // Only the duration itself decides the hour field. 3,725,000 ms is 3725 s, which
                // gives "1:02:05", while 59,000 ms gives "00:59".
                return if (hours > 0) {
                        formatter.format(
                                "%d:%02d:%02d",
                                hours, minutes, seconds
                        ).toString()
                } else {
                        formatter.format("%02d:%02d", minutes, seconds).toString()
                }
        }
}
