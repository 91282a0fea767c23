/*
 * These tests drive JalneNixController's ByteCast service without a real sender: they hand
 * fabricated CastInfo events straight to the IServerListener that ByteCastManager holds, and
 * record every session and service callback as one line of text in events. Each test then asserts
 * on the exact order and wording of those lines. setUp must reset the controller singleton through
 * Receiver.configure before calling getInstance, so every test gets a new controller with this
 * test's callbacks. Playback and mirror checks go through Robolectric: ShadowMediaPlayer stands
 * behind the session's player, and ShadowLog records what the mirror channel logs.
 */
package jalnenix.control

import android.graphics.SurfaceTexture
import android.view.Surface
import android.widget.FrameLayout
import com.cyvarel.jalnenix.entity.EzSessionInfo
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import testutil.Receiver
import testutil.Receiver.castInfo

/** Sessions from the cast events a sender causes, through ByteCastManager to JalneNixController. */
@RunWith(RobolectricTestRunner::class)
class CastSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each callback appends one line here. start() clears the list, so the service's own start
     * line is not part of any assertion.
     */
    private val events = mutableListOf<String>()
    /**
     * The port that configure picked. Only the service test uses it directly, by occupying it so
     * that startListen fails.
     */
    private var port = 0
    private lateinit var controller: JalneNixController

    private val sessionCallback = object : SessionCallback {
        override fun onStart(sessionKey: String, sessionInfo: EzSessionInfo) {
            events += "start $sessionKey"
        }

        override fun onCast(sessionKey: String, sessionInfo: EzSessionInfo) {
            // The castType is part of the text, so a test can tell castType 1 from castType 2
            // among the loaded casts.
            events += "cast $sessionKey ${sessionInfo.castType}"
        }

        override fun onStop(sessionKey: String, sessionInfo: EzSessionInfo) {
            events += "stop $sessionKey"
        }

        override fun onError(sessionKey: String, sessionInfo: EzSessionInfo, error: SessionCallback.SessionError) {
            events += "error $sessionKey $error"
        }

        override fun onTips(tip: SessionCallback.SessionTip) {
            events += "tip $tip"
        }
    }

    private val serviceCallback = object : ServiceCallback {
        override fun onStart(serviceId: Int) {
            events += "service start $serviceId"
        }

        override fun onError(serviceId: Int, errType: Int, errCode: Int) {
            events += "service error $serviceId"
        }

        override fun onStop(serviceId: Int) {
            events += "service stop $serviceId"
        }
    }

    @Before
    fun setUp() {
        // This must come before getInstance. configure clears the stored instance, and without
        // that getInstance would return the previous test's controller with its old callbacks.
        port = Receiver.configure()
        controller = JalneNixController.getInstance(app)
            .setSessionCallback(sessionCallback)
            .setServiceCallback(serviceCallback)
    }

    @After
    fun tearDown() {
        // Stops every service after each test, so no listener from one test is still running in
        // the next.
        controller.stopListenAll()
    }

    private fun start(): JalneNixController {
        controller.startListen(JalneNixController.ServiceType.BYTECAST, "TV", "id")
        // Drops the "service start 1" line that startListen has just produced.
        events.clear()
        return controller
    }

    /**
     * The defaults describe an ordinary case: castType 1, mimeType 102 (a type that is accepted)
     * and stopReason 1 (a plain stop). The infoType picks the event: 100 start, 101 cast, 102
     * stop.
     */
    private fun send(infoType: Int, clientId: String, castType: Int = 1, mimeType: Int = 102, stopReason: Int = 1) =
        Receiver.serverListener(controller).onCast(1, castInfo(infoType, clientId, castType, mimeType, stopReason))

    @Test
    fun aStartKeysTheSessionByTheClientIdUpToItsFirstUnderscore() {
        start()
        send(100, "abc_1")
        send(100, "abc_2")
        // "abc_1" and "abc_2" both map to the key "abc". A second start for the same key is not
        // merged with the first: onStart fires again, so the list holds two lines.
        assertEquals(listOf("start abc", "start abc"), events)
    }

    @Test
    fun urlAndMirrorCastsLoadAndAnyOtherTypeThrows() {
        start()
        send(100, "abc_1")
        send(101, "abc_1", castType = 1)
        send(101, "abc_1", castType = 2)
        assertEquals(listOf("start abc", "cast abc 1", "cast abc 2"), events)
        // The IllegalStateException reaches the test directly, which shows that onCast handles the
        // event on the calling thread.
        assertThrows(IllegalStateException::class.java) { send(101, "abc_1", castType = 3) }
    }

    @Test
    fun stopReasonsGiveStopOrTheirErrors() {
        start()
        // Each reason gets its own client, c1 to c4, so the outcome of every reason shows under
        // its own key. Reason 1 gives onStop, 2 gives ERR_TIMEOUT, 3 gives ERR_COMMON and 4 gives
        // ERR_UNKNOWN.
        for (reason in 1..4) {
            send(100, "c${reason}_1")
            send(102, "c${reason}_1", stopReason = reason)
        }
        assertEquals(
            listOf("stop c1", "error c2 ERR_TIMEOUT", "error c3 ERR_COMMON", "error c4 ERR_UNKNOWN"),
            events.filterNot { it.startsWith("start") }
        )
    }

    @Test
    fun anUnsupportedMimeTypeStopsTheClientWithATip() {
        start()
        send(100, "img_1", mimeType = 103)
        // A start with mimeType 103 gives only the tip, and no start line. The cast that follows
        // for the same client produces nothing either, so the client was stopped. mimeType 0 is
        // accepted and starts normally.
        send(101, "img_1", mimeType = 103)
        send(100, "mp4_1", mimeType = 0)
        assertEquals(listOf("tip CASE_UNSUPPORTED_MIME", "start mp4"), events)
    }

    @Test
    fun remoteControlReachesTheSessionsPlayer() {
        // Every data source reports 60000 ms of duration and 0 ms of preparation delay, so
        // playback is ready as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        start()
        send(100, "abc_1")
        controller.initPlayer("abc", "http://127.0.0.1:1/a.mp4")
        controller.startPlayer("abc", Surface(SurfaceTexture(0)), "http://127.0.0.1:1/a.mp4", "Clip")
        // The prepared and playing callbacks are posted to the main looper. They have to run
        // before the play state reads PLAYING.
        ShadowLooper.idleMainLooper()
        val remote = Receiver.reverseControl(controller)
        assertEquals("PLAYING", remote.getPlayState("abc_1"))
        assertEquals(60000, remote.getDuration("abc_1"))
        remote.onPause("abc_1")
        // Asking with "abc_2" still reaches the paused player of key "abc". A client id resolves
        // to its session by the part before its first underscore.
        assertEquals("PAUSED_PLAYBACK", remote.getPlayState("abc_2"))
        remote.onPlay("abc_1", 1f)
        assertEquals("PLAYING", remote.getPlayState("abc_1"))
        remote.onSeek("abc_1", 30000, 0)
        // Seek completion is posted to the main looper, so the position is read only after idling.
        ShadowLooper.idleMainLooper()
        assertEquals(30000, remote.getCurrentPosition("abc_1"))
        remote.onVolume("abc_1", 50)
        assertEquals(50, remote.getVolume("abc_1"))
        remote.onStop("abc_1")
        assertEquals("STOPPED", remote.getPlayState("abc_1"))
        // "other_1" resolves to the key "other", which has no session, so the duration comes back
        // as 0.
        assertEquals("a session's other client reaches no player", 0, remote.getDuration("other_1"))
    }

    @Test
    fun disconnectAndGrabForgetTheSessionAndShowInContainerLoadsTheMirror() {
        start()
        send(100, "abc_1")
        val container = FrameLayout(app)
        controller.showInContainer("abc", container)
        // The mirror loader adds one view to the container.
        assertEquals(1, container.childCount)
        controller.disconnect("abc")
        // After disconnect, a cast event for "abc_1" produces no callback line. The container
        // still holds one child after the second showInContainer.
        send(101, "abc_1")
        controller.showInContainer("abc", container)
        assertEquals(1, container.childCount)
        send(100, "def_1")
        controller.grab("def")
        send(101, "def_1")
        // grab works like disconnect: the cast to "def_1" after it produces no line either.
        assertEquals(listOf("start abc", "start def"), events)
    }

    @Test
    fun serviceStartErrorAndStopReachTheServiceCallback() {
        controller.startListen(JalneNixController.ServiceType.BYTECAST, "TV", "id")
        controller.stopListenAll()
        ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).use {
            controller.startListen(JalneNixController.ServiceType.BYTECAST, "TV", "id")
        }
        assertEquals(listOf("service start 1", "service stop 1", "service error 1"), events)
    }

    @Test
    fun mirrorCallbacksReachTheMirrorChannel() {
        start()
        send(100, "abc_1", castType = 2)
        // The controller's mirror callback takes the key "abc" and logs it as client id "abc_1".
        // setPlaying(false) becomes volume 0.0 and setPlaying(true) becomes volume 1.0, which the
        // next assertions check.
        controller.getMirrorCallback().sendMessage("abc", "1:1")
        controller.getMirrorCallback().setPlaying("abc", false)
        controller.getMirrorCallback().setPlaying("abc", true)
        val logs = ShadowLog.getLogsForTag("MirrorChannel").map { it.msg }
        assertEquals(3, logs.size)
        assert(logs[0].contains("clientID=abc_1") && logs[0].endsWith("message = 1:1")) { logs[0] }
        assertEquals("setPlayerVolume: clientId = abc_1, volume = 0.0", logs[1])
        assertEquals("setPlayerVolume: clientId = abc_1, volume = 1.0", logs[2])
    }
}
