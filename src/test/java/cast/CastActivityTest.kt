package cast

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import cast.view.controller.AspectRatioControls
import cast.view.controller.MirrorControllerView
import cast.view.controller.PlayerControllerView
import cast.view.controller.SeekControls
import com.cyvarel.cast.R
import jalnenix.control.JalneNixController
import jalnenix.control.PlayerState.PlayState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import testutil.DlnaSender
import testutil.Receiver
import testutil.didl

/** The app as a sender and a TV remote drive it: SOAP on loopback, key events and clicks. */
@RunWith(RobolectricTestRunner::class)
class CastActivityTest {
    /**
     * Kept so that tearDown can drive the activity through the end of its lifecycle.
     */
    private lateinit var activityController: ActivityController<CastActivity>
    private lateinit var activity: CastActivity
    private lateinit var sender: DlnaSender
    /**
     * Looked up from the application on each use, so every test reads the same instance that the
     * activity drives.
     */
    private val controller get() = JalneNixController.getInstance(activity.application)
    private val seekControls get() = activity.findViewById<SeekControls>(R.id.seek_controls)!!
    private val surface get() = activity.findViewById<SurfaceView>(R.id.video_surface)!!

    @Before
    fun setUp() {
        sender = DlnaSender(Receiver.configure())
        // ShadowMediaPlayer.MediaInfo takes a duration and a preparation delay: 60 s of media that
        // prepares at once, for every data source not registered separately.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        // launch sets up the activity and fires surfaceCreated, so this must run before any cast.
        activityController = CastReceiverRun.launch()
        activity = activityController.get()
    }

    @After
    fun tearDown() {
        // Each test leaves its activity destroyed before the next setUp launches a fresh one.
        activityController.pause().stop().destroy()
    }

    /**
     * The UPnP class goes into the DIDL metadata; the image test passes an imageItem class to see
     * the cast refused.
     */
    private fun cast(url: String = URL, upnpClass: String = "object.item.videoItem.movie") {
        sender.setUri(url, didl(upnpClass))
        sender.av("Play", "Speed" to "1")
    }

    private fun castAndPlay() {
        cast()
        // Casting runs asynchronously behind SOAP, so the test idles until the title reaches the
        // seek controls before asserting anything.
        Receiver.idleUntil { title(seekControls) == "Clip" }
    }

    /**
     * The session key is the sender's loopback address.
     */
    private fun state() = controller.videoController.getPlayState("127.0.0.1")

    private fun title(view: View) = view.findViewById<TextView>(R.id.title_text)!!.text.toString()

    /** A remote key; an unhandled arrow moves the focus and the views are laid out, as on Android. */
    private fun press(keyCode: Int) {
        val direction = ARROWS[keyCode]
        // A key's ACTION_DOWN goes to the activity first. Only when the activity leaves it
        // unhandled, and the key is an arrow, does FocusFinder search the decor from the current
        // focus in that direction. Keys that are not arrows map to null and never move focus.
        if (!activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) && direction != null) {
            FocusFinder.getInstance().findNextFocus(decor, decor.findFocus(), direction)?.requestFocus(direction)
        }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        // With zero time, only tasks already due run, so posted view updates land before the
        // caller asserts without moving the clock forward.
        idle(0)
    }

    private val decor get() = activity.window.decorView as ViewGroup

    private val menu get() = activity.findViewById<PlayerControllerView>(R.id.player_controller)!!

    /**
     * Advances the paused main looper's clock by ms and runs the tasks that fall due; the
     * controllers' hide timers count in this clock.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    /**
     * which is a DialogInterface button constant; the idle afterwards lets the click's callbacks
     * and the dismissal run.
     */
    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle(0)
    }

    /** The sender's transport state, once the 4 s after its URI that always read PLAYING are over. */
    private fun transportState(): String? {
        // This is a real sleep rather than looper idling, so each call adds at least 4 s of wall
        // time to its test.
        Thread.sleep(4000)
        return sender.av("GetTransportInfo")!!["CurrentTransportState"]
    }

    @Test
    fun theAppStartsAndServesItsDescriptionWithTheDeviceName() {
        assertEquals(Build.MODEL, activity.findViewById<TextView>(R.id.status_text)!!.text.toString())
        // get returns a pair whose second element is the response body.
        assertTrue(sender.get("/description.xml").second.contains("<friendlyName>${Build.MODEL}</friendlyName>"))
    }

    @Test
    fun aSenderCastsAVideoThatPlaysWithItsTitleInTheControllers() {
        castAndPlay()
        assertEquals(PlayState.PLAYING, state())
        assertEquals("Clip", title(menu))
        // Playback alone leaves the seek bar hidden; it appears only on a remote key.
        assertEquals(View.GONE, seekControls.visibility)
    }

    @Test
    fun theRemoteShowsSeeksPausesAndHidesTheSeekBar() {
        castAndPlay()
        // The first DOWN shows the menu and the seek bar together.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(seekControls.isShowing() && menu.isShowing())
        // From the menu, DOWN reaches the seek bar, where RIGHT seeks.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // The second leaves room for the seek bar's delayed seek, which fires only after the
        // presses stop; one RIGHT from near zero lands on 10 s.
        idle(1000)
        // Integer division drops the milliseconds, so any position within the tenth second passes.
        assertEquals(10, controller.videoController.getCurrentPosition("127.0.0.1") / 1000)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(PlayState.PAUSED_PLAYBACK, state())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(PlayState.PLAYING, state())
        // The controls hide 3 s after the last key: still showing at 2.9 s, gone by 3.1 s.
        idle(2900)
        assertTrue(seekControls.isShowing())
        idle(200)
        assertEquals(View.GONE, seekControls.visibility)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Only BACK's ACTION_DOWN is sent, and that is enough to hide the shown controls.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, seekControls.visibility)
    }

    @Test
    fun theRemoteOpensTheMenuThatMutesPrefersSmoothAndSetsTheRatio() {
        castAndPlay()
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(R.id.mute_button, decor.findFocus().id)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Focus moves only through press's FocusFinder step, so this walk follows the menu's
        // on-screen geometry; the focus assertions pin where it must land.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(R.id.ratio_1_1_button, decor.findFocus().id)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The effects of mute and the smooth preference are checked through the controller's log
        // lines under the JalneNix tag.
        val logs = ShadowLog.getLogsForTag("JalneNix").map { it.msg }
        assertTrue(logs.contains("setMute: called, sessionKey = 127.0.0.1"))
        assertTrue(logs.contains("setPreferOption: called, sessionKey = 127.0.0.1, isPreferCaton = true"))
        // A 1:1 ratio makes the surface square, and it must also be non-zero.
        assertEquals(surface.layoutParams.width, surface.layoutParams.height)
        assertTrue(surface.layoutParams.width > 0)
    }

    @Test
    fun endingTheCastFromTheTvAsksFirstThenTellsTheSenderStopped() {
        castAndPlay()
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Three RIGHTs from the mute button reach the end-cast button.
        repeat(3) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals(R.id.end_cast_button, decor.findFocus().id)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Cancelling the confirmation leaves playback running.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(PlayState.PLAYING, state())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // Confirming stops the cast, which the sender sees once transportState's 4 s wait is over.
        assertEquals("STOPPED", transportState())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // With the cast ended, DOWN no longer brings back the seek bar.
        assertEquals(View.GONE, seekControls.visibility)
    }

    @Test
    fun aLiveCastShowsTheRatioBarWhoseChoicesAndEndWork() {
        val live = "http://127.0.0.1:1/live.m3u8"
        // A live stream has no duration (-1) and, for its first hour here, no end.
        val info = ShadowMediaPlayer.MediaInfo(-1, 0).apply { scheduleEventAtOffset(3_600_000) { _, _ -> } }
        // This media info is registered for the live URL only, so it takes precedence over setUp's
        // 60 s provider for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), info)
        cast(live)
        val bar = activity.findViewById<AspectRatioControls>(R.id.aspect_ratio_controls)!!
        // A live cast puts its title on the ratio bar instead of the seek controls.
        Receiver.idleUntil { title(bar) == "Clip" }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(bar.isShowing())
        // The bar's buttons are clicked directly instead of being reached with the remote.
        bar.findViewById<View>(R.id.ratio_1_1_button)!!.performClick()
        assertEquals(surface.layoutParams.width, surface.layoutParams.height)
        bar.findViewById<View>(R.id.end_button)!!.performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("STOPPED", transportState())
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun aMirrorCastShowsInTheContainerAndItsMenuReachesTheMirrorChannel() {
        // Two mirror casts (castType 2) from the same client phone_1 with different ids must still
        // leave exactly one view in the mirror container.
        val sdk = Receiver.serverListener(controller)
        sdk.onCast(1, Receiver.castInfo(100, "phone_1", castType = 2))
        sdk.onCast(1, Receiver.castInfo(101, "phone_1", castType = 2))
        val mirror = activity.findViewById<MirrorControllerView>(R.id.mirror_controller)!!
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.mirror_container)!!.childCount)
        assertTrue(mirror.isShowing())
        mirror.findViewById<View>(R.id.mute_button)!!.performClick()
        mirror.findViewById<View>(R.id.ratio_1_1_button)!!.performClick()
        val logs = ShadowLog.getLogsForTag("MirrorChannel").map { it.msg }
        // Muting the mirror sends volume 0.0 to the client through the MirrorChannel.
        assertTrue(logs.contains("setPlayerVolume: clientId = phone_1, volume = 0.0"))
        assertTrue(logs.any { it.endsWith("message = 1:1") })
    }

    @Test
    fun anImageIsRefusedWithTheTipShown() {
        cast("http://127.0.0.1:1/photo.jpg", "object.item.imageItem.photo")
        // A refused image shows a toast, so the test waits until one exists.
        Receiver.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.unsupported_media), ShadowToast.getTextOfLatestToast())
        // The refused cast never brings up the seek bar.
        assertEquals(View.GONE, seekControls.visibility)
    }

    companion object {
        private const val URL = "http://127.0.0.1:1/movie.mp4"
        /**
         * Only the four D-pad arrows have a focus direction; press looks up every other key as
         * null.
         */
        private val ARROWS = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP,
            KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT,
            KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
        )
    }
}
