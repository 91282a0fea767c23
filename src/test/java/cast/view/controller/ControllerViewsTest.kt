/*
 * These tests drive SeekControls and PlayerControllerView on their own inside a bare Activity.
 * Time passes through the paused main looper's idleFor. FakePlayer is the ControllerCallback: it
 * reports a fixed position and duration, and it records every seek it is asked for. Keys go
 * straight to the view under test, so focus plays no part here.
 */
package cast.view.controller

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import cast.view.controller.BaseControllerView.AspectRatio
import cast.view.controller.BaseControllerView.QualityMode
import com.cyvarel.cast.R
import jalnenix.control.PlayerState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ControllerViewsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * onSeekTo updates position, so later getCurrentPosition calls read the sought value.
     */
    private class FakePlayer(var position: Int, private val duration: Int) : ControllerCallback {
        val seeks = mutableListOf<Int>()
        override fun getPlayState() = PlayerState.PlayState.PLAYING
        override fun getCurrentPosition() = position
        override fun getDuration() = duration
        override fun play() {}
        override fun pause() {}
        override fun onMuteChanged(muted: Boolean) {}
        override fun onVolumeMuteChanged(muted: Boolean) {}
        override fun onSeekTo(position: Int) { seeks += position; this.position = position }
        override fun onQualityChanged(oldValue: QualityMode?, newValue: QualityMode) {}
        override fun onRatioSelected(oldValue: AspectRatio?, newValue: AspectRatio) {}
        override fun onRatioChanged(oldValue: AspectRatio?, newValue: AspectRatio) {}
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun press(view: View, keyCode: Int) {
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun seekStepsTenSecondsClampedToZeroAndDuration() {
        val player = FakePlayer(position = 5000, duration = 25000)
        val controls = SeekControls(activity)
        activity.setContentView(controls)
        controls.setControllerCallback(player)
        controls.initSeekBar()
        val bar = controls.findViewById<SeekBar>(R.id.seek_bar)!!

        // The seek bar counts in seconds: 5 s minus a 10 s step clamps to 0.
        press(controls, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(0, bar.progress)
        press(controls, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(controls, KeyEvent.KEYCODE_DPAD_RIGHT)
        // Two steps of 10 s take the bar from 0 to 20.
        assertEquals(20, bar.progress)
        press(controls, KeyEvent.KEYCODE_DPAD_RIGHT)
        // A third step would reach 30, which clamps to the 25 s duration.
        assertEquals(25, bar.progress)

        // The seek goes out only after the presses stop, and it carries the last target, in
        // milliseconds.
        idle(1000)
        // Only the last target of the run of presses is sought.
        assertEquals(listOf(25000), player.seeks)
    }

    @Test
    fun shownControllerHidesThreeSecondsAfterLastKeyAndOnBack() {
        val controller = PlayerControllerView(activity)
        activity.setContentView(controller)
        controller.show()

        idle(2000)
        // A key at 2 s restarts the 3 s timer, so the controller is still showing at 4.9 s and
        // hides only by 5.1 s.
        press(controller, KeyEvent.KEYCODE_DPAD_UP)
        idle(2900)
        assertTrue(controller.isShowing())
        idle(200)
        assertFalse(controller.isShowing())

        // Back while hidden is left to the host.
        assertFalse(controller.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        controller.show()
        // BACK while shown returns true and hides the controller.
        assertTrue(controller.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(controller.isShowing())
    }
}
