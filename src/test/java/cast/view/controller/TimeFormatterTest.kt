/*
 * formatPosition picks its layout from the duration: from 3 600 000 ms up it adds an unpadded hour
 * field, so 65 000 ms becomes 0:01:05 rather than 01:05, while formatDuration does the same from
 * its own value.
 */
package cast.view.controller

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeFormatterTest {
    @Test
    fun hourShowsOnceDurationReachesAnHour() {
        assertEquals("01:05", TimeFormatter.formatPosition(65000, 3599999))
        assertEquals("0:01:05", TimeFormatter.formatPosition(65000, 3600000))
        assertEquals("59:59", TimeFormatter.formatDuration(3599999))
        assertEquals("1:02:05", TimeFormatter.formatDuration(3725000))
    }

    @Test
    fun millisecondsTruncate() {
        // 1999 ms shows as 00:01, since the leftover milliseconds are dropped rather than rounded.
        assertEquals("00:01", TimeFormatter.formatPosition(1999, 59000))
        assertEquals("00:59", TimeFormatter.formatDuration(59999))
    }
}
