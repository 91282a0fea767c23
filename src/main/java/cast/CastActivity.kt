/*
 * onCreate wires four callbacks into the JalneNixController from getInstance and starts listening
 * as a BYTECAST service under the device model and ANDROID_ID; onDestroy stops all listening.
 * Every callback that touches views first moves to the main thread with runOnUiThread. One session
 * at a time is on screen: sessionKey names it, showCast replaces it, and endCast clears it only
 * when the key matches. The controller views reach that session through the ControllerCallback
 * methods, which do nothing or answer STOPPED or 0 when no session is on screen.
 */
package cast

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import cast.view.controller.AspectRatioControls
import cast.view.controller.BaseControllerView
import cast.view.controller.BaseControllerView.AspectRatio
import cast.view.controller.BaseControllerView.QualityMode
import cast.view.controller.ControllerCallback
import cast.view.controller.MirrorControllerView
import cast.view.controller.PlayerControllerView
import cast.view.controller.SeekControls
import com.cyvarel.cast.R
import com.cyvarel.jalnenix.entity.EzSessionInfo
import jalnenix.control.JalneNixController
import jalnenix.control.PlayerCallback
import jalnenix.control.PlayerState
import jalnenix.control.ServiceCallback
import jalnenix.control.SessionCallback
import jalnenix.control.VideoSizeCallback

/**
 * The receiver's one screen: starts the cast service, plays each cast on its surface or in the
 * mirror container, and hands the TV remote to the controller views of the current cast.
 */
class CastActivity : Activity(), LifecycleOwner, SurfaceHolder.Callback, ControllerCallback,
    BaseControllerView.FinishCastRequest {

    /**
     * android.app.Activity is not a LifecycleOwner itself, so this activity drives its own
     * registry from each lifecycle callback.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    private lateinit var controller: JalneNixController
    private lateinit var surfaceView: SurfaceView
    private lateinit var mirrorContainer: FrameLayout
    private lateinit var statusText: TextView
    private lateinit var playerController: PlayerControllerView
    private lateinit var seekControls: SeekControls
    private lateinit var aspectRatioControls: AspectRatioControls
    private lateinit var mirrorController: MirrorControllerView

    /**
     * Shown as the status text once the service starts and passed as the service name.
     */
    private val deviceName = Build.MODEL
    /**
     * Held from surfaceCreated to surfaceDestroyed; null before the surface exists and after it
     * goes.
     */
    private var surface: Surface? = null
    /**
     * Key of the cast on screen, or null; endCast ignores events for any other key.
     */
    private var sessionKey: String? = null
    /** The controller views of the current cast, in the order keys try them. */
    private var controllers: List<BaseControllerView> = emptyList()
    /**
     * Last size from a size callback, 0 until one arrives; only RATIO_SOURCE reads it.
     */
    private var videoWidth = 0
    private var videoHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cast)
        // Lets views under the window find this activity as their LifecycleOwner.
        window.decorView.setViewTreeLifecycleOwner(this)
        surfaceView = findViewById<SurfaceView>(R.id.video_surface)!!
        mirrorContainer = findViewById<FrameLayout>(R.id.mirror_container)!!
        statusText = findViewById<TextView>(R.id.status_text)!!
        playerController = findViewById<PlayerControllerView>(R.id.player_controller)!!
        seekControls = findViewById<SeekControls>(R.id.seek_controls)!!
        aspectRatioControls = findViewById<AspectRatioControls>(R.id.aspect_ratio_controls)!!
        mirrorController = findViewById<MirrorControllerView>(R.id.mirror_controller)!!
        surfaceView.holder.addCallback(this)
        // ON_CREATE goes out after the views are found and before the service starts listening.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)

        controller = JalneNixController.getInstance(application)
            .setServiceCallback(serviceCallback)
            .setSessionCallback(sessionCallback)
            .setPlayerCallback(playerCallback)
            .setSizeCallback(sizeCallback)
        // A null ANDROID_ID becomes an empty device id rather than failing.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        controller.startListen(JalneNixController.ServiceType.BYTECAST, deviceName, deviceId)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        // Stop-side events go out before super, the reverse of onStart and onResume, which send
        // theirs after super.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        controller.stopListenAll()
        super.onDestroy()
    }

    /**
     * While controllers show, the one that holds the focus (else the first showing) takes the
     * keys, and a key it leaves unhandled moves the focus; with none showing, every controller
     * of the cast is offered the key.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // With no controller showing, map rather than any offers the key to every controller even
        // after one handles it, and super gets the key only when none did. With seekControls and
        // playerController both showing and playerController focused, only playerController gets
        // the key.
        val showing = controllers.firstOrNull { it.isShowing() && it.hasFocus() }
            ?: controllers.firstOrNull { it.isShowing() }
            ?: return controllers.map { it.dispatchKeyEvent(event) }.contains(true) || super.dispatchKeyEvent(event)
        return showing.dispatchKeyEvent(event)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder.surface
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surface = null
    }

    private val serviceCallback = object : ServiceCallback {
        override fun onStart(serviceId: Int) {
            // On a successful start the status line shows the device name.
            runOnUiThread { statusText.text = deviceName }
        }

        override fun onError(serviceId: Int, errType: Int, errCode: Int) {
            // service_error is formatted with errType, then errCode.
            runOnUiThread { statusText.text = getString(R.string.service_error, errType, errCode) }
        }
    }

    private val sessionCallback = object : SessionCallback {
        override fun onCast(sessionKey: String, sessionInfo: EzSessionInfo) {
            runOnUiThread { showCast(sessionKey, sessionInfo) }
        }

        override fun onStop(sessionKey: String, sessionInfo: EzSessionInfo) {
            runOnUiThread { endCast(sessionKey) }
        }

        override fun onError(
            sessionKey: String,
            sessionInfo: EzSessionInfo,
            error: SessionCallback.SessionError
        ) {
            // Any session error ends the cast the same way a stop does.
            runOnUiThread { endCast(sessionKey) }
        }

        override fun onTips(tip: SessionCallback.SessionTip) {
            runOnUiThread {
                // Every tip case shows the same unsupported media toast.
                Toast.makeText(this@CastActivity, R.string.unsupported_media, Toast.LENGTH_LONG).show()
            }
        }
    }

    private val playerCallback = object : PlayerCallback {
        override fun onPrepared(sessionKey: String, sessionInfo: EzSessionInfo) {
            runOnUiThread {
                // A positive duration gets the seek and player controls; a duration of 0 or less
                // gets only the aspect ratio controls. initSeekBar comes after useControllers has
                // given seekControls this activity as its ControllerCallback.
                if (controller.videoController.getDuration(sessionKey) > 0) {
                    useControllers(sessionInfo.title, seekControls, playerController)
                    seekControls.initSeekBar()
                } else {
                    useControllers(sessionInfo.title, aspectRatioControls)
                }
            }
        }

        override fun onPlayStateChanged(sessionKey: String, state: PlayerState.PlayState) {
            runOnUiThread { seekControls.updatePlayIcon(state) }
        }

        override fun onSeekComplete(sessionKey: String) {
            runOnUiThread {
                // Seek results are dropped unless seekControls belong to the current cast.
                if (seekControls in controllers) {
                    seekControls.seekToPosition(getCurrentPosition())
                }
            }
        }

        override fun onCompletion(sessionKey: String) {
            runOnUiThread { endCast(sessionKey) }
        }

        override fun onError(sessionKey: String, errorCode: PlayerCallback.PlayerErrorCode) {
            runOnUiThread { endCast(sessionKey) }
        }

        override fun onVideoSizeChanged(
            sessionKey: String,
            sessionInfo: EzSessionInfo,
            width: Int,
            height: Int
        ) {
            // Forwarded so that both size sources write the same fields.
            sizeCallback.onVideoSizeChanged(sessionKey, width, height, sessionInfo)
        }
    }

    private val sizeCallback = object : VideoSizeCallback {
        override fun onVideoSizeChanged(
            sessionKey: String,
            width: Int,
            height: Int,
            sessionInfo: EzSessionInfo
        ) {
            // Written directly rather than through runOnUiThread; onRatioChanged reads these
            // later.
            videoWidth = width
            videoHeight = height
        }
    }

    private fun showCast(key: String, info: EzSessionInfo) {
        // Clears the previous cast's controllers and mirror views before the new key takes over.
        hideControllers()
        sessionKey = key
        // castType 1 plays the url on the surface and 2 shows the mirror; any other type only
        // clears the screen and takes the key.
        when (info.castType) {
            1 -> {
                controller.initPlayer(key, info.url)
                // startPlayer runs only while a surface exists.
                surface?.let { controller.startPlayer(key, it, info.url, info.title) }
            }
            2 -> {
                mirrorContainer.visibility = View.VISIBLE
                controller.showInContainer(key, mirrorContainer)
                // The mirror gets its controls at once; playback waits for onPrepared to choose
                // its controls.
                useControllers(info.title, mirrorController)
                mirrorController.show()
            }
        }
    }

    private fun useControllers(title: String?, vararg views: BaseControllerView) {
        // Replaces the whole set that dispatchKeyEvent searches, in the order given.
        controllers = views.toList()
        views.forEach {
            it.setMediaTitle(title)
            it.setControllerCallback(this)
            it.setOnFinishCastRequest(this)
        }
    }

    /** Ends the cast on screen: the player is released and the controllers go. */
    private fun endCast(key: String) {
        // Events for a session no longer on screen are ignored, so a late stop cannot tear down a
        // newer cast.
        if (key != sessionKey) {
            return
        }
        controller.releasePlayer(key)
        hideControllers()
        sessionKey = null
    }

    private fun hideControllers() {
        controllers.forEach { it.hide() }
        controllers = emptyList()
        // Mirror views go too, so after hiding the container is always empty and gone.
        mirrorContainer.removeAllViews()
        mirrorContainer.visibility = View.GONE
    }

    override fun onFinishCast() {
        // disconnect asks the protocol to end the cast; endCast then gets the same key, which
        // matches, and clears the screen.
        val key = sessionKey ?: return
        controller.disconnect(key)
        endCast(key)
    }

    override fun getPlayState(): PlayerState.PlayState {
        val key = sessionKey ?: return PlayerState.PlayState.STOPPED
        // A null state from the controller also reads as STOPPED.
        return controller.videoController.getPlayState(key) ?: PlayerState.PlayState.STOPPED
    }

    override fun getCurrentPosition(): Int {
        return sessionKey?.let { controller.videoController.getCurrentPosition(it) } ?: 0
    }

    override fun getDuration(): Int {
        return sessionKey?.let { controller.videoController.getDuration(it) } ?: 0
    }

    override fun play() {
        sessionKey?.let { controller.videoController.play(it) }
    }

    override fun pause() {
        sessionKey?.let { controller.videoController.pause(it) }
    }

    override fun onSeekTo(position: Int) {
        sessionKey?.let { controller.videoController.seekTo(it, position) }
    }

    override fun onMuteChanged(muted: Boolean) {
        sessionKey?.let { controller.videoController.setMute(it, muted) }
    }

    override fun onVolumeMuteChanged(muted: Boolean) {
        // Mirror mute becomes setPlaying with the opposite flag: muted true sends false.
        sessionKey?.let { controller.getMirrorCallback().setPlaying(it, !muted) }
    }

    override fun onQualityChanged(oldValue: QualityMode?, newValue: QualityMode) {
        // Only Smooth sets the prefer option; every other mode clears it.
        sessionKey?.let { controller.videoController.setPreferOption(it, newValue == QualityMode.Smooth) }
    }

    override fun onRatioSelected(oldValue: AspectRatio?, newValue: AspectRatio) {
        // The chosen ratio's label goes to the sender as a text message; the screen is not resized
        // here.
        sessionKey?.let { controller.getMirrorCallback().sendMessage(it, newValue.label) }
    }

    /** Fits the video surface to the ratio inside the screen; Source is the video's own size. */
    override fun onRatioChanged(oldValue: AspectRatio?, newValue: AspectRatio) {
        // On a 1920x1080 parent, 16:9 gives scale min(120, 120) = 120, so 1920x1080; 1:1 gives
        // scale min(1920, 1080) = 1080, so 1080x1080; a 1280x720 source scales by 1.5 to
        // 1920x1080.
        val (w, h) = when (newValue) {
            AspectRatio.RATIO_SOURCE -> videoWidth to videoHeight
            AspectRatio.RATIO_1_1 -> 1 to 1
            AspectRatio.RATIO_16_9 -> 16 to 9
        }
        val screen = surfaceView.parent as View
        val params = surfaceView.layoutParams as FrameLayout.LayoutParams
        // A video size of 0 or a parent not yet measured falls back to filling the parent.
        if (w > 0 && h > 0 && screen.width > 0) {
            val scale = minOf(screen.width.toFloat() / w, screen.height.toFloat() / h)
            params.width = (w * scale).toInt()
            params.height = (h * scale).toInt()
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // Centering splits the spare space evenly on both sides.
        params.gravity = Gravity.CENTER
        surfaceView.layoutParams = params
    }
}
