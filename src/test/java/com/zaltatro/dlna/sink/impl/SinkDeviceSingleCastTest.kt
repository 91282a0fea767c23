package com.zaltatro.dlna.sink.impl

import com.zaltatro.cast.common.api.IActionListener
import com.zaltatro.cast.common.api.IReverseControl
import com.zaltatro.cast.common.sink.CastInfo
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.DlnaSender

/** SinkDevice in single-cast mode, for a caller with its own IActionListener and IReverseControl. */
@RunWith(RobolectricTestRunner::class)
class SinkDeviceSingleCastTest {
    private val app = RuntimeEnvironment.getApplication()
    private val port = ServerSocket(0).use { it.localPort }
    private val owner by lazy { DlnaSender(port) }
    private val infos = LinkedBlockingQueue<CastInfo>()
    private val calls = LinkedBlockingQueue<String>()
    private lateinit var device: SinkDevice

    @Before
    fun setUp() {
        System.setProperty("cast.upnp.host", "127.0.0.1")
        System.setProperty("cast.upnp.port", "$port")
        app.assets.list("")!!.filter { it.endsWith(".xml") }.forEach { name ->
            app.assets.open(name).use { input -> File(app.filesDir, name).outputStream().use { input.copyTo(it) } }
        }
        device = SinkDevice(app)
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
        device.setPreemptListener { device.notifyPreempt(true, it) }
        device.start()
    }

    @After
    fun tearDown() {
        device.stop()
    }

    private fun DlnaSender.av(action: String, vararg args: Pair<String, String>) =
        action(if (action.endsWith("Volume")) "RenderingControl" else "AVTransport", action, "InstanceID" to "0", *args)

    private fun castInfo(url: String, meta: String): CastInfo {
        owner.av("SetAVTransportURI", "CurrentURI" to url, "CurrentURIMetaData" to meta)
        return infos.poll(1000, MILLISECONDS)!!
    }

    private fun didl(upnpClass: String, more: String = "") = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
        "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
        "<item id=\"1\"><dc:title>T</dc:title><upnp:class>$upnpClass</upnp:class>$more</item></DIDL-Lite>"

    @Test
    fun castTypeComesFromUpnpClassOrElseFromTheUrlsExtension() {
        val meta = "<upnp:album>Al</upnp:album><upnp:artist>Ar</upnp:artist>" +
            "<upnp:albumArtURI>http://h/a.jpg</upnp:albumArtURI><connectId>byteCast_9</connectId>"
        val video = castInfo(URL, didl("object.item.videoItem.movie", meta))
        assertEquals(listOf(102, "T", "Al", "Ar", "http://h/a.jpg", "byteCast_9", "Cast Receiver"),
            listOf(video.mimeType, video.mediaTitle, video.mediaAlbum, video.mediaArtist, video.mediaAlbumUrl,
                video.connectID, video.clientInfo.name))
        assertEquals(listOf(103, 101, 104, 102), listOf("imageItem.photo", "audioItem", "articleItem", "playlistItem")
            .map { castInfo(URL, didl("object.item.$it")).mimeType })
        assertEquals(listOf(2, 1, 0, 3), listOf("a.png", "a.mp3", "a.mp4", "a.txt")
            .map { castInfo("http://h/$it", if (it == "a.mp4") "NOT_IMPLEMENTED" else "").mimeType })
    }

    @Test
    fun onlyTheSenderWhoseUriWasTakenControlsTheCast() {
        val other = DlnaSender(port, "127.0.0.2")
        castInfo(URL, didl("object.item.videoItem"))
        owner.av("Play", "Speed" to "1")
        for (sender in listOf(other, owner)) {
            sender.av("Pause")
            sender.av("Seek", "Unit" to "REL_TIME", "Target" to "0:00:30.5")
            sender.av("SetVolume", "Channel" to "Master", "DesiredVolume" to "20")
        }
        assertEquals("PLAYING", owner.av("GetTransportInfo")!!["CurrentTransportState"])
        assertEquals("STOPPED", other.av("GetTransportInfo")!!["CurrentTransportState"])
        assertEquals(listOf("00:01:00", "00:00:01"), owner.av("GetPositionInfo")!!.let { listOf(it["TrackDuration"], it["RelTime"]) })
        other.av("Stop")
        owner.av("Stop")
        assertEquals(listOf("play 1.0", "pause", "seek 30500", "volume 20", "stop"), calls.toList())
    }

    companion object {
        private const val URL = "http://127.0.0.1:1/movie.mp4"
    }
}
