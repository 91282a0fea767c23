package app.cast.sdk

import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.os.Looper
import android.view.Surface
import com.cyvarel.jalnenix.entity.EzSessionInfo
import jalnenix.common.SingletonHolder
import jalnenix.control.JalneNixController
import jalnenix.control.SessionCallback
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import testutil.DlnaSender

/** The receiver as a DLNA sender drives it: SinkDevice through ByteCastManager to JalneNixController. */
@RunWith(RobolectricTestRunner::class)
class ByteCastReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val port = ServerSocket(0).use { it.localPort }
    private val sender by lazy { DlnaSender(port) }
    private val other by lazy { DlnaSender(port, "127.0.0.2") }
    private val started = LinkedBlockingQueue<EzSessionInfo>()
    private val casts = LinkedBlockingQueue<String>()
    private val stopped = LinkedBlockingQueue<String>()
    private lateinit var controller: JalneNixController

    @Before
    fun setUp() {
        System.setProperty("cast.upnp.host", "127.0.0.1")
        System.setProperty("cast.upnp.port", "$port")
        controller = JalneNixController.getInstance(app).setSessionCallback(object : SessionCallback {
            override fun onStart(sessionKey: String, sessionInfo: EzSessionInfo) { started.add(sessionInfo) }
            override fun onCast(sessionKey: String, sessionInfo: EzSessionInfo) { casts.add(sessionKey) }
            override fun onStop(sessionKey: String, sessionInfo: EzSessionInfo) { stopped.add(sessionKey) }
            override fun onError(sessionKey: String, sessionInfo: EzSessionInfo, error: SessionCallback.SessionError) {}
        })
        controller.startListen(JalneNixController.ServiceType.BYTECAST, "Living Room", "id-1")
    }

    @After
    fun tearDown() {
        controller.stopListenAll()
        SingletonHolder::class.java.getDeclaredField("instance").run { isAccessible = true; set(JalneNixController, null) }
    }

    private fun DlnaSender.av(action: String, vararg args: Pair<String, String>) =
        action("AVTransport", action, "InstanceID" to "0", *args)

    private fun DlnaSender.setUri(url: String) = av("SetAVTransportURI", "CurrentURI" to url,
        "CurrentURIMetaData" to "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"1\"><dc:title>Clip</dc:title><upnp:class>object.item.videoItem</upnp:class></item></DIDL-Lite>")

    private fun castFrom(s: DlnaSender): String {
        s.setUri(URL)
        s.av("Play", "Speed" to "1")
        return casts.poll(1000, MILLISECONDS)!!
    }

    @Test
    fun setUriStartsSessionThatPlayOrA600msTimeoutLoads() {
        assertTrue(sender.setUri(URL) != null)
        val info = started.poll(1000, MILLISECONDS)!!
        assertEquals(listOf("127.0.0.1", URL, "Clip", 102), listOf(info.sessionKey, info.url, info.title, info.mimeType))
        assertTrue(casts.isEmpty())
        sender.av("Play", "Speed" to "1")
        assertEquals("127.0.0.1", casts.poll(1000, MILLISECONDS))
        assertNull("no second, timed-out load", casts.poll(700, MILLISECONDS))

        val sent = System.nanoTime()
        other.setUri(URL)
        assertEquals("127.0.0.2", casts.poll(2000, MILLISECONDS))
        assertTrue((System.nanoTime() - sent) / 1_000_000 >= 550)

        assertNull(sender.av("SetAVTransportURI", "CurrentURI" to "", "CurrentURIMetaData" to ""))
    }

    @Test
    fun controlActionsAnswerFromTheSessionsPlayer() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), ShadowMediaPlayer.MediaInfo(60000, 0))
        val uriTaken = System.currentTimeMillis()
        val key = castFrom(sender)
        controller.initPlayer(key, URL)
        controller.startPlayer(key, Surface(SurfaceTexture(0)), URL, "Clip")
        idle()
        assertTrue(controller.isPlaying(key))
        assertEquals("PLAYING", sender.av("GetTransportInfo")!!["CurrentTransportState"])

        sender.av("Pause")
        assertTrue(controller.isPaused(key))
        sender.av("Play", "Speed" to "1")
        assertTrue(controller.isPlaying(key))
        sender.av("Seek", "Unit" to "REL_TIME", "Target" to "00:00:30")
        idle()
        assertEquals(30000, controller.getCurrentPosition2(key))
        sender.action("RenderingControl", "SetVolume", "InstanceID" to "0", "Channel" to "Master", "DesiredVolume" to "50")
        assertEquals("50", volume(sender))
        // A sender with no session gets the music volume: 7 of 15 is 46 %.
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        assertEquals("46", volume(other))

        val position = sender.av("GetPositionInfo")!!
        assertEquals(listOf("00:01:00", "00:00:30"), listOf(position["TrackDuration"], position["RelTime"]))
        val media = sender.av("GetMediaInfo")!!
        assertEquals(listOf("00:01:00", URL), listOf(media["MediaDuration"], media["CurrentURI"]))
        assertTrue(sender.action("ConnectionManager", "GetProtocolInfo")!!["Sink"]!!.contains("http-get:*:video/mp4:*"))

        // After the first 4 s the transport state is the player's.
        sender.av("Pause")
        Thread.sleep(maxOf(0, uriTaken + 4100 - System.currentTimeMillis()))
        assertEquals("PAUSED_PLAYBACK", sender.av("GetTransportInfo")!!["CurrentTransportState"])
        assertEquals("STOPPED", other.av("GetTransportInfo")!!["CurrentTransportState"])
        sender.av("Stop")
        assertEquals(key, stopped.poll(1000, MILLISECONDS))
    }

    @Test
    fun appEndingTheCastTellsTheSenderStopped() {
        val events = sender.subscribe("AVTransport")
        val key = castFrom(sender)
        controller.disconnect(key)
        assertEquals(key, stopped.poll(1000, MILLISECONDS))
        while (true) {
            val event = events.poll(2000, MILLISECONDS)!!
            if (event.contains("TransportState val=&quot;STOPPED&quot;")) break
        }
    }

    private fun volume(s: DlnaSender) =
        s.action("RenderingControl", "GetVolume", "InstanceID" to "0", "Channel" to "Master")!!["CurrentVolume"]

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        private const val URL = "http://127.0.0.1:1/movie.mp4"
    }
}
