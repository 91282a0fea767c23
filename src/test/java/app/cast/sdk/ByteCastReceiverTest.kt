package app.cast.sdk

import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.os.Looper
import android.view.Surface
import com.cyvarel.jalnenix.entity.EzSessionInfo
import com.zaltatro.cast.common.api.IActionListener
import com.zaltatro.cast.common.api.IReverseControl
import com.zaltatro.cast.common.sink.CastInfo
import com.zaltatro.dlna.sink.impl.SinkDevice
import jalnenix.control.JalneNixController
import jalnenix.control.SessionCallback
import java.net.ServerSocket
import java.util.concurrent.BlockingQueue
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
import testutil.Receiver
import testutil.didl

/**
 * The receiver as DLNA senders drive it: SinkDevice through ByteCastManager to JalneNixController,
 * and SinkDevice alone in single-cast mode.
 */
@RunWith(RobolectricTestRunner::class)
class ByteCastReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stays zero until setUp sets it; the senders below are lazy so they read the configured port,
     * not this zero.
     */
    private var port = 0
    private val sender by lazy { DlnaSender(port) }
    private val other by lazy { DlnaSender(port, "127.0.0.2") }
    /**
     * Callbacks arrive off the test thread, so their events pass through blocking queues that the
     * tests poll.
     */
    private val started = LinkedBlockingQueue<EzSessionInfo>()
    private val casts = LinkedBlockingQueue<String>()
    private val stopped = LinkedBlockingQueue<String>()
    private val infos = LinkedBlockingQueue<CastInfo>()
    /**
     * singleCast's listener fills this in call order, and the test then compares it as one list.
     */
    private val calls = LinkedBlockingQueue<String>()
    private lateinit var controller: JalneNixController

    @Before
    fun setUp() {
        port = Receiver.configure()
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
    }

    /**
     * poll returns null on timeout, so a null result shows that no event came; the default wait is
     * 1 s.
     */
    private fun <T> BlockingQueue<T>.next(ms: Long = 1000) = poll(ms, MILLISECONDS)

    /**
     * Sets the URI, sends Play at speed 1 and returns the session key from onCast; !! fails the
     * test if no cast arrives within 1 s.
     */
    private fun castFrom(s: DlnaSender) = s.setUri(URL).let { s.av("Play", "Speed" to "1"); casts.next()!! }

    @Test
    fun setUriStartsASessionThatPlayOrA600msTimeoutLoads() {
        sender.setUri(URL)!!
        val info = started.next()!!
        // The session key is the sender's address, and 102 marks video.
        assertEquals(listOf("127.0.0.1", URL, "Clip", 102), listOf(info.sessionKey, info.url, info.title, info.mimeType))
        sender.av("Play", "Speed" to "1")
        assertEquals("127.0.0.1", casts.next())
        // Play already loaded the cast, so the 600 ms timeout must not load it again within 700
        // ms.
        assertNull("no second, timed-out load", casts.next(700))

        val sent = System.nanoTime()
        other.setUri(URL)
        // This sender never sends Play, so only the timeout can bring its onCast.
        assertEquals("127.0.0.2", casts.next(2000))
        // At least 550 ms passed, so the load waited for the timeout rather than coming at once.
        assertTrue(System.nanoTime() - sent >= 550_000_000)
        assertNull(sender.setUri(""))
    }

    @Test
    fun controlActionsAnswerFromTheSessionsPlayer() {
        // Tells the shadow player that the URL is 60000 ms long, which later reads back as
        // 00:01:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), ShadowMediaPlayer.MediaInfo(60000, 0))
        // Marks the start of the 4 s window checked at the end.
        val uriTaken = System.currentTimeMillis()
        val key = castFrom(sender)
        controller.initPlayer(key, URL)
        controller.startPlayer(key, Surface(SurfaceTexture(0)), URL, "Clip")
        // Runs queued main-looper work so the shadow player finishes preparing and starts.
        idle()
        assertTrue(controller.isPlaying(key))
        assertEquals("PLAYING", sender.state())

        sender.av("Pause")
        assertTrue(controller.isPaused(key))
        sender.av("Play", "Speed" to "1")
        assertTrue(controller.isPlaying(key))
        // REL_TIME "00:00:30" is 30000 ms, and idle() lets the shadow player complete the seek.
        sender.av("Seek", "Unit" to "REL_TIME", "Target" to "00:00:30")
        idle()
        assertEquals(30000, controller.getCurrentPosition(key))
        sender.av("SetVolume", "Channel" to "Master", "DesiredVolume" to "50")
        // The session keeps the sender's 0..100 volume, so 50 reads back as 50.
        assertEquals("50", sender.av("GetVolume", "Channel" to "Master")!!["CurrentVolume"])
        // A sender without a session gets the music volume: 7 of 15 is 46 %.
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        assertEquals("46", other.av("GetVolume", "Channel" to "Master")!!["CurrentVolume"])

        val position = sender.av("GetPositionInfo")!!
        // Both values come from the player, 60000 ms and 30000 ms, formatted as H:MM:SS.
        assertEquals(listOf("00:01:00", "00:00:30"), listOf(position["TrackDuration"], position["RelTime"]))
        val media = sender.av("GetMediaInfo")!!
        assertEquals(listOf("00:01:00", URL), listOf(media["MediaDuration"], media["CurrentURI"]))
        assertTrue(sender.av("GetProtocolInfo")!!["Sink"]!!.contains("http-get:*:video/mp4:*"))

        // 4 s after the URI was taken, the transport state is the player's.
        sender.av("Pause")
        // Sleeps until 100 ms past that mark, or not at all once it has passed; maxOf keeps the
        // argument from going negative, which Thread.sleep rejects.
        Thread.sleep(maxOf(0, uriTaken + 4100 - System.currentTimeMillis()))
        assertEquals("PAUSED_PLAYBACK", sender.state())
        sender.av("Stop")
        // Stop ends the session, and onStop brings back its key.
        assertEquals(key, stopped.next())
    }

    @Test
    fun appEndingTheCastTellsTheSenderStopped() {
        // Subscribing first means events from the whole cast land in this queue.
        val events = sender.subscribe("AVTransport")
        val key = castFrom(sender)
        // The app, not the sender, ends the cast here.
        controller.disconnect(key)
        assertEquals(key, stopped.next())
        // LastChange carries the state as escaped XML, hence &quot;. Each wait is 2 s, and !!
        // fails the test if no event comes.
        while (!events.next(2000)!!.contains("TransportState val=&quot;STOPPED&quot;")) continue
    }

    /** [test] on a SinkDevice of its own in single-cast mode (setUp's service copied its descriptions). */
    private fun singleCast(test: (port: Int) -> Unit) {
        // Binds to port 0 to get a free port, then closes the socket so the device can take it.
        val port = ServerSocket(0).use { it.localPort }
        // Set before the SinkDevice is built; the test's senders target this port.
        System.setProperty("cast.upnp.port", "$port")
        val device = SinkDevice(app)
        device.setDeviceListener(object : IActionListener {
            override fun onPause() { calls.add("pause") }
            override fun onPlay(rate: Float) { calls.add("play $rate") }
            override fun onStop() { calls.add("stop") }
            override fun onSeek(position: Long, strategy: Int) { calls.add("seek $position") }
            override fun onVolume(volume: Int) { calls.add("volume $volume") }
            override fun onSetUrlSuccess(castInfo: CastInfo) { infos.add(castInfo) }
        })
        device.setReverseControl(object : IReverseControl {
            override fun getDuration() = 60000
            override fun getCurrentPosition() = 1500
            override fun getPlayState() = "PAUSED_PLAYBACK"
        })
        // Grants every preempt request at once.
        device.setPreemptListener { device.notifyPreempt(true, it) }
        device.start()
        // The device is stopped even when the test fails.
        try { test(port) } finally { device.stop() }
    }

    /**
     * Sets the URI with metadata and returns the CastInfo it produced; !! fails the test if none
     * comes within 1 s.
     */
    private fun DlnaSender.castInfo(url: String, metadata: String) = setUri(url, metadata).let { infos.next()!! }

    @Test
    fun castTypeComesFromUpnpClassOrElseFromTheUrlsExtension() = singleCast { port ->
        val s = DlnaSender(port)
        val more = "<upnp:album>Al</upnp:album><upnp:artist>Ar</upnp:artist>" +
            "<upnp:albumArtURI>http://h/a.jpg</upnp:albumArtURI><connectId>byteCast_9</connectId>"
        val video = s.castInfo(URL, didl("object.item.videoItem.movie", "T", more))
        assertEquals(listOf(102, "T", "Al", "Ar", "http://h/a.jpg", "byteCast_9", "Cast Receiver"),
            listOf(video.mimeType, video.mediaTitle, video.mediaAlbum, video.mediaArtist, video.mediaAlbumUrl,
                video.connectID, video.clientInfo.name))
        // Each upnp class maps to its own type, and playlistItem gives 102 with this .mp4 URL.
        assertEquals(listOf(103, 101, 104, 102), listOf("imageItem.photo", "audioItem", "articleItem", "playlistItem")
            .map { s.castInfo(URL, didl("object.item.$it")).mimeType })
        // No metadata, or metadata that does not parse.
        assertEquals(listOf(103, 101, 102, 104), listOf("a.png", "a.mp3", "a.mp4", "a.txt")
            .map { s.castInfo("http://h/$it", if (it == "a.mp4") "NOT_IMPLEMENTED" else "").mimeType })
    }

    @Test
    fun singleCastOnlyTheSenderWhoseUriWasTakenControlsTheCast() = singleCast { port ->
        val (owner, other) = DlnaSender(port) to DlnaSender(port, "127.0.0.2")
        owner.castInfo(URL, didl("object.item.videoItem"))
        owner.av("Play", "Speed" to "1")
        // The other sender goes first, and none of its actions may reach the listener.
        for (s in listOf(other, owner)) {
            s.av("Pause")
            s.av("Seek", "Unit" to "REL_TIME", "Target" to "0:00:30.5")
            s.av("SetVolume", "Channel" to "Master", "DesiredVolume" to "20")
        }
        assertEquals("PLAYING", owner.state())
        // The sender that owns no cast sees STOPPED.
        assertEquals("STOPPED", other.state())
        val position = owner.av("GetPositionInfo")!!
        // These come from the reverse control: 60000 ms, and 1500 ms rounded down to a whole
        // second.
        assertEquals(listOf("00:01:00", "00:00:01"), listOf(position["TrackDuration"], position["RelTime"]))
        other.av("Stop")
        owner.av("Stop")
        // Only the owner's actions arrive, in order: Speed "1" becomes rate 1.0 and "0:00:30.5"
        // becomes 30500 ms. The other sender's Stop is not passed on.
        assertEquals(listOf("play 1.0", "pause", "seek 30500", "volume 20", "stop"), calls.toList())
    }

    /**
     * Reads CurrentTransportState from GetTransportInfo, for example "PLAYING".
     */
    private fun DlnaSender.state() = av("GetTransportInfo")!!["CurrentTransportState"]

    /**
     * Runs every task queued on the Robolectric main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        private const val URL = "http://127.0.0.1:1/movie.mp4"
    }
}
