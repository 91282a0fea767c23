/*
 * Each test drives one cast session through JalneNixController, with Robolectric's MediaPlayer
 * underneath. setUp gives every URL 60 s of media and a 100 ms preparation delay, and it records
 * each MediaPlayer as it is created. It registers a PlayerCallback that turns callbacks into
 * strings in events, then starts listening and feeds in a cast from client abc_1. The tests then
 * address that session as abc. play initialises and starts the player, reverse reaches the
 * controller's private reverse-control listener, and most assertions compare the ordered events
 * list.
 */
package jalnenix.control

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import app.cast.api.ReverseControlListener
import com.cyvarel.jalnenix.entity.EzSessionInfo
import jalnenix.control.PlayerState.PlayState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import testutil.Receiver

/** A session's player, driven through JalneNixController on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner::class)
class CastPlayerTest {
    private val events = mutableListOf<String>()
    /**
     * Players are kept in creation order, so last() is the one the current play created.
     */
    private val players = mutableListOf<MediaPlayer>()
    private lateinit var controller: JalneNixController
    private val video get() = controller.videoController

    @Before
    fun setUp() {
        Receiver.configure()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 100) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        controller = JalneNixController.getInstance(RuntimeEnvironment.getApplication())
            .setPlayerCallback(object : PlayerCallback {
                override fun onPrepared(sessionKey: String, sessionInfo: EzSessionInfo) {
                    events += "prepared $sessionKey"
                }

                override fun onSeekComplete(sessionKey: String) {
                    events += "seek ${video.getCurrentPosition(sessionKey)}"
                }

                override fun onError(sessionKey: String, errorCode: PlayerCallback.PlayerErrorCode) {
                    events += "error $errorCode"
                }
            })
        controller.startListen(JalneNixController.ServiceType.BYTECAST, "TV", "id")
        Receiver.serverListener(controller).onCast(1, Receiver.castInfo(100, "abc_1"))
    }

    @After
    fun tearDown() {
        controller.stopListenAll()
    }

    private fun play(url: String = URL) {
        controller.initPlayer("abc", url)
        // Each call passes a new Surface.
        controller.startPlayer("abc", Surface(SurfaceTexture(0)), url, "Clip")
    }

    /**
     * The 200 ms default is longer than the 100 ms preparation delay, so a default idle lets
     * onPrepared fire.
     */
    private fun idle(ms: Long = 200) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    /**
     * The listener is read by reflection, so renaming the private field breaks these tests.
     */
    private val reverse
        get() = JalneNixController::class.java.getDeclaredField("reverseControlCallback")
            .apply { isAccessible = true }.get(controller) as ReverseControlListener

    @Test
    fun aUrlPlays() {
        play()
        idle()
        // Exactly one prepared event, and no seek or error events.
        assertEquals(listOf("prepared abc"), events)
        assertEquals(PlayState.PLAYING, video.getPlayState("abc"))
    }

    @Test
    fun pauseAndPlayOnlyResumeAPausedStream() {
        play()
        idle()
        video.pause("abc")
        assertEquals(PlayState.PAUSED_PLAYBACK, video.getPlayState("abc"))
        video.play("abc")
        assertEquals(PlayState.PLAYING, video.getPlayState("abc"))
        controller.stop("abc")
        // play after stop leaves the state STOPPED, since play resumes only a paused stream.
        video.play("abc")
        assertEquals(PlayState.STOPPED, video.getPlayState("abc"))
    }

    @Test
    fun aSeekMovesThePositionAndOneBeforeTheDurationIsDropped() {
        play()
        // This seek is issued before preparation completes and produces no event.
        video.seekTo("abc", 10000)
        idle()
        // The seek after preparation reports 30 000, the position read inside onSeekComplete.
        reverse.onSeek("abc", 30000)
        idle()
        assertEquals(listOf("prepared abc", "seek 30000"), events)
    }

    @Test
    fun volumeAndMuteReachTheEngine() {
        play()
        idle()
        reverse.onSetVolume("abc", 50)
        // Volume 50 reaches the engine as 0.5, and reading it back gives 50.
        assertEquals(0.5f, shadowOf(players.last()).leftVolume, 0.01f)
        assertEquals(50, reverse.onGetVolume("abc"))
        video.setMute("abc", true)
        // Mute sets the engine volume to 0.
        assertEquals(0f, shadowOf(players.last()).leftVolume, 0f)
    }

    @Test
    fun stopStopsAndReleaseFreesThePlayerForANewOne() {
        play()
        idle()
        reverse.onStop("abc")
        assertEquals(ReverseControlListener.ReversePlayState.STOPPED, reverse.getPlayState("abc"))
        controller.releasePlayer("abc")
        // After release, the duration reads 0; a new play creates another player whose duration is
        // 60 000 again.
        assertEquals(0, video.getDuration("abc"))
        play()
        idle()
        assertEquals(PlayState.PLAYING, video.getPlayState("abc"))
        assertEquals(60000, video.getDuration("abc"))
    }

    @Test
    fun errorsAreTimeoutsOrCommon() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 40000) }
        play()
        // The 40 s preparation delay is still pending after 30 s, and by then the first
        // ERR_TIMEOUT has been reported.
        idle(30000)
        shadowOf(players.last()).invokeErrorListener(-10000, 0)
        shadowOf(players.last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        // The second event comes from the -10000 code and the third from MEDIA_ERROR_UNKNOWN.
        assertEquals(listOf("error ERR_TIMEOUT", "error ERR_TIMEOUT", "error ERR_COMMON"), events)
    }

    @Test
    fun anErrorWhilePreparingEndsTheTimeout() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 40000) }
        play()
        shadowOf(players.last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        // After an error during preparation, 31 s pass without any timeout event.
        idle(31000)
        assertEquals(listOf("error ERR_COMMON"), events)
    }

    companion object {
        private const val URL = "http://127.0.0.1:1/movie.mp4"
    }
}
