/*
 * A process-wide controller, created once per Application, that starts cast services, tracks each
 * cast session and its local player by session key, and relays events between the services, the
 * players and the host app. startListen hands a service id to CastServiceFactory. It wires four
 * listener objects into the new service and then starts it. A session's info enters sessionInfos
 * only when the service reports onStart, and later protocol, size and prepared events are dropped
 * for keys not in that map. Players live in a separate map filled by initPlayer. Every control
 * call looks the key up there and returns a default when no player exists. Sender-side reverse
 * control and the host-facing videoController both funnel into the same per-key methods, differing
 * only in the analytics role they report.
 */
package jalnenix.control

import android.app.Application
import android.text.TextUtils
import android.view.Surface
import android.widget.FrameLayout
import com.cyvarel.jalnenix.entity.EzSessionInfo
import com.cyvarel.icast.entity.ServerInfo
import com.cyvarel.icast.entity.SessionInfo
import jalnenix.common.SingletonHolder
import jalnenix.common.log.Log2
import jalnenix.common.analytics.ControlHub
import jalnenix.common.analytics.ControlRole
import jalnenix.control.player.PlayerFactory
import jalnenix.control.service.CastServiceFactory
import app.cast.api.CastService
import app.cast.api.ProtocolListener
import app.cast.api.ReverseControlListener
import app.cast.api.ServiceListener
import app.cast.api.VideoSizeListener
import jalnenix.player.CastPlayer
import jalnenix.player.PlayerListener
import cast.player.TTCastPlayer

/**
 * The Application given here is passed to CastServiceFactory and PlayerFactory whenever a service
 * or player is created.
 */
class JalneNixController(private val mApplication: Application) {

    /**
     * SingletonHolder calls create with the Application it is given to build the shared instance.
     */
    companion object : SingletonHolder<Application, JalneNixController>() {
        private const val TAG = "JalneNix"

        override fun create(param: Application): JalneNixController {
            return JalneNixController(param)
        }
    }

    // call back
    private var serviceCallback: ServiceCallback? = null
    /**
     * Each host callback stays null until its setter runs, and every forwarding site uses a safe
     * call, so events arriving before registration are silently dropped.
     */
    private var sessionCallback: SessionCallback? = null
    private var playerCallback: PlayerCallback? = null
    private var videoSizeCallback: VideoSizeCallback? = null

    /**
     * Keyed by service id; a present key makes startSingleListen ignore a second start for that id
     * until stopListenAll clears the map.
     */
    private val castServices = HashMap<Int, CastService>()
    /**
     * Entries are created only by the protocol onStart event and removed only by releaseSession,
     * which grab and disconnect also call.
     */
    private val sessionInfos = HashMap<String, EzSessionInfo>()
    /**
     * Kept apart from sessionInfos: releasing a session leaves its player here until releasePlayer
     * runs or initPlayer replaces it.
     */
    private val sessionInfoPlayerMap = HashMap<String, CastPlayer>()

    /**
     * Both calls go to the mirror controller of the session's info, and do nothing if the key is
     * unknown or has no controller.
     */
    private val mirrorCallback = object : MirrorCallback {
        override fun sendMessage(sessionKey: String, message: String) {
            sessionInfos[sessionKey]?.mirrorController?.sendMessage(sessionKey, message)
        }

        override fun setPlaying(sessionKey: String, isPlay: Boolean) {
            // Playing state is inverted into a mute flag: isPlay true unmutes the mirror, false
            // mutes it.
            sessionInfos[sessionKey]?.mirrorController?.muteMirror(sessionKey, !isPlay)
        }
    }


    fun isPaused(sessionKey: String): Boolean {
        Log2.logger.d(TAG, "isPaused: called, sessionKey = $sessionKey")
        // A missing player reads as false, so an unknown key is neither playing, paused nor
        // stopped; both getPlayState variants depend on that.
        val player = sessionInfoPlayerMap[sessionKey] ?: return false
        return player.isPaused()
    }

    fun isPlaying(sessionKey: String): Boolean {
        Log2.logger.d(TAG, "isPlaying: called, sessionKey = $sessionKey")
        val player = sessionInfoPlayerMap[sessionKey] ?: return false
        return player.isPlaying()
    }

    fun isStopped(sessionKey: String): Boolean {
        Log2.logger.d(TAG, "isStopped: called, sessionKey = $sessionKey")
        val player = sessionInfoPlayerMap[sessionKey] ?: return false
        return player.isStopped()
    }

    fun seekTo(sessionKey: String, position: Int) {
        Log2.logger.d(TAG, "seekTo: called, sessionKey = $sessionKey, position = $position")
        sessionInfoPlayerMap[sessionKey]?.seekTo(position)
    }

    fun getCurrentPosition(sessionKey: String): Int {
        Log2.logger.d(TAG, "getCurrentPosition: called, sessionKey = $sessionKey")
        // Returns 0 when no player exists for the key, the same default getDuration uses.
        val player = sessionInfoPlayerMap[sessionKey] ?: return 0
        return player.getCurrentPosition()
    }

    fun getDuration(sessionKey: String): Int {
        Log2.logger.d(TAG, "getDuration: called, sessionKey = $sessionKey")
        val player = sessionInfoPlayerMap[sessionKey] ?: return 0
        return player.getDuration()
    }

    fun getVolume(sessionKey: String): Float {
        Log2.logger.d(TAG, "getVolume: called, sessionKey = $sessionKey")
        val player = sessionInfoPlayerMap[sessionKey] ?: return 0f
        return player.getVolume()
    }

    /**
     * Tells the protocol side first, then forgets the session info; any player for the key keeps
     * running until releasePlayer is called.
     */
    fun grab(sessionKey: String) {
        Log2.logger.e(TAG, "grab: called, sessionKey = $sessionKey")
        sessionInfos[sessionKey]?.protocolController?.grab(sessionKey)
        releaseSession(sessionKey)
    }

    /**
     * The surface is attached even when url is null or empty, but playback starts only with a
     * non-empty url; nothing happens if initPlayer was never called for the key.
     */
    fun startPlayer(sessionKey: String, surface: Surface, url: String?, title: String?) {
        Log2.logger.d(TAG, "startPlayer: called, sessionKey = $sessionKey, surface = $surface, url = $url")
        val player = sessionInfoPlayerMap[sessionKey]
        player?.setSurface(surface)
        if (!url.isNullOrEmpty()) {
            player?.start(url, title)
        }
    }

    fun isSameUrl(sessionKey: String, url: String?): Boolean {
        val player = sessionInfoPlayerMap[sessionKey]
        // False when no player exists; TextUtils.equals treats two nulls as equal, so a null url
        // matches a player whose current url is also null.
        return player != null && TextUtils.equals(player.getCurrentUrl(), url)
    }

    fun setMute(sessionKey: String, isMuted: Boolean) {
        Log2.logger.d(TAG, "setMute: called, sessionKey = $sessionKey")
        sessionInfoPlayerMap[sessionKey]?.setMute(isMuted)
    }

    fun pause(sessionKey: String) {
        Log2.logger.d(TAG, "pause: called, sessionKey = $sessionKey")
        sessionInfoPlayerMap[sessionKey]?.pause()
    }

    fun play(sessionKey: String) {
        Log2.logger.d(TAG, "play: called, sessionKey = $sessionKey")
        sessionInfoPlayerMap[sessionKey]?.play()
    }

    fun stop(sessionKey: String) {
        Log2.logger.d(TAG, "stop: called, sessionKey = $sessionKey")
        sessionInfoPlayerMap[sessionKey]?.stop()
    }

    /**
     * Does the same as stop; both just stop the player for the key.
     */
    fun stopPlayer(sessionKey: String) {
        Log2.logger.d(TAG, "stopPlayer: called, sessionKey = $sessionKey")
        sessionInfoPlayerMap[sessionKey]?.stop()
    }

    fun releasePlayer(sessionKey: String) {
        Log2.logger.d(TAG, "releasePlayer: called, sessionKey = $sessionKey")
        // The player is removed from the map before release, so the map never holds a released
        // player.
        val player = sessionInfoPlayerMap.remove(sessionKey)
        player?.release()
    }

    fun releaseSession(sessionKey: String) {
        Log2.logger.e(TAG, "releaseSession: called, sessionKey = $sessionKey")
        // Only drops the stored info; it neither stops the player nor notifies the service.
        sessionInfos.remove(sessionKey)
    }

    fun setVolume(sessionKey: String, volume: Float) {
        Log2.logger.d(TAG, "setVolume: called, sessionKey = $sessionKey")
        sessionInfoPlayerMap[sessionKey]?.setVolume(volume)
    }

    fun setPreferOption(sessionKey: String, isPreferCaton: Boolean) {
        Log2.logger.d(TAG, "setPreferOption: called, sessionKey = $sessionKey, isPreferCaton = $isPreferCaton")
        sessionInfoPlayerMap[sessionKey]?.setPreferOption(isPreferCaton)
    }

    // VideoReverseControlCallback start
    private val reverseControlCallback = object : ReverseControlListener {

        // The sender reports volume as an integer scaled by 100, while the player takes a float,
        // so 50 becomes 0.5f.
        override fun onSetVolume(sessionKey: String, volume: Int) {
            Log2.logger.d(TAG, "IVideoReverseControlCallback onSetVolume: called, sessionKey = $sessionKey")
            setVolume(sessionKey, volume / 100F)
        }

        override fun getCurrentPosition(sessionKey: String): Int {
            Log2.logger.d(TAG, "IVideoReverseControlCallback getCurrentPosition: called, sessionKey = $sessionKey")
            return this@JalneNixController.getCurrentPosition(sessionKey)
        }

        // States are tested in the order playing, paused, stopped. A key with no player falls
        // through all three and ends as STOPPED, while an existing player that reports none of
        // them ends as PLAYING.
        override fun getPlayState(sessionKey: String): ReverseControlListener.ReversePlayState? {
            Log2.logger.d(TAG, "IVideoReverseControlCallback getPlayState: called, sessionKey = $sessionKey")
            return if (isPlaying(sessionKey)) {
                ReverseControlListener.ReversePlayState.PLAYING
            } else if (isPaused(sessionKey)) {
                ReverseControlListener.ReversePlayState.PAUSED_PLAYBACK
            } else if (isStopped(sessionKey)) {
                ReverseControlListener.ReversePlayState.STOPPED
            } else {
                if (sessionInfoPlayerMap[sessionKey] == null) {
                    ReverseControlListener.ReversePlayState.STOPPED
                } else {
                    // A player exists but reports no state yet
                    ReverseControlListener.ReversePlayState.PLAYING
                }
            }
        }

        override fun onStop(sessionKey: String) {
            Log2.logger.d(TAG, "IVideoReverseControlCallback onStop: called, sessionKey = $sessionKey")
            stop(sessionKey)
        }

        override fun onGetVolume(sessionKey: String): Int {
            Log2.logger.d(TAG, "IVideoReverseControlCallback onGetVolume: called, sessionKey = $sessionKey")
            // Converts back to the sender's scale and truncates, so 0.5f gives 50 and 0.333f gives
            // 33; a missing player gives 0.
            return (getVolume(sessionKey) * 100).toInt()
        }

        override fun onSeek(sessionKey: String, position: Long) {
            Log2.logger.d(TAG, "IVideoReverseControlCallback onSeek: called, sessionKey = $sessionKey, position = $position")
            // The forward flag is computed before seeking, against the current position. From
            // 10000 to 15000 it reports true, and from 10000 to 4000 it reports false.
            ControlHub.Analytics.getInstance(Any()).reportSeek(ControlRole.Initiator, position > this@JalneNixController.getCurrentPosition(sessionKey))
            // The Long position is narrowed with toInt before reaching the player.
            seekTo(sessionKey, position.toInt())
        }

        override fun getDuration(sessionKey: String): Int {
            Log2.logger.d(TAG, "IVideoReverseControlCallback getDuration: called, sessionKey = $sessionKey")
            return this@JalneNixController.getDuration(sessionKey)
        }

        // The speed argument is not used; this only resumes playback and reports a play event with
        // the Initiator role.
        override fun onPlay(sessionKey: String, speed: Float) {
            Log2.logger.d(TAG, "IVideoReverseControlCallback onPlay: called, sessionKey = $sessionKey")
            play(sessionKey)
            ControlHub.Analytics.getInstance(Any()).reportPlay(ControlRole.Initiator)
        }

        override fun onPause(sessionKey: String) {
            Log2.logger.d(TAG, "IVideoReverseControlCallback onPause: called, sessionKey = $sessionKey")
            pause(sessionKey)
            ControlHub.Analytics.getInstance(Any()).reportPause(ControlRole.Initiator)
        }

    }
    // VideoReverseControlCallback end

    fun startListen(service: ServiceType, deviceName: String, deviceId: String) {
        Log2.logger.d(TAG, "startListen: called, service = ${service.name}, deviceName = $deviceName")
        // BYTECAST maps to service id 1; INVALID starts nothing.
        when (service) {
            ServiceType.BYTECAST -> startSingleListen(1, deviceName, deviceId)
            ServiceType.INVALID -> {
            }
        }
    }

    fun startSingleListen(serviceId: Int, deviceName: String, deviceId: String) {
        Log2.logger.d(TAG, "startSingleListen: called, serviceId = $serviceId, deviceName = $deviceName, deviceId = $deviceId")
        if (castServices.contains(serviceId)) {
            Log2.logger.d(TAG, "startSingleListen: called, contains serviceId($serviceId), ignore.")
            return
        }

        val castService = CastServiceFactory.createCastService(serviceId, mApplication)
        // When the factory returns null nothing is stored, so a later call with the same id can
        // try again.
        if (castService == null) {
            Log2.logger.d(TAG, "startSingleListen: called, CastServiceFactory createCastService Failed!")
            return
        }
        // The service is recorded before it starts, so a repeated call during startup is ignored.
        castServices[serviceId] = castService
        // All four listeners are attached before startService, so events raised during or right
        // after starting reach this controller.
        castService.setServerCallback(serviceListener)
        castService.setSessionCallback(protocolCallback)
        // The video size listener is registered through the mirror setter.
        castService.setMirrorCallback(videoSizeListener)
        castService.setPlaybackCallback(reverseControlCallback)
        castService.startService(deviceName, deviceId)
    }

    /**
     * service listener
     */
    private val serviceListener = object : ServiceListener {
        // The ServerInfo is not passed on; the host only receives the service id.
        override fun onStart(serviceId: Int, serverInfo: ServerInfo) {
            serviceCallback?.onStart(serviceId)
        }

        override fun onError(serviceId: Int, errType: Int, errCode: Int) {
            serviceCallback?.onError(serviceId, errType, errCode)
        }

        override fun onStop(serviceId: Int) {
            serviceCallback?.onStop(serviceId)
        }
    }

    /**
     * Protocol CallBack
     */
    private val protocolCallback = object : ProtocolListener {
        override fun onCast(sessionKey: String, sessionInfo: SessionInfo) {
            Log2.logger.e(TAG, "IProtocolCallback onCast: called, sessionKey = $sessionKey, sessionInfo = $sessionInfo")
            // Cast, error, update and stop events only refresh an entry onStart created; for an
            // unknown key they are dropped without reaching the host.
            sessionInfos[sessionKey]?.let {
                it.update(sessionInfo)
                sessionCallback?.onCast(sessionKey, it)
            }
        }

        override fun onError(sessionKey: String, sessionInfo: SessionInfo, errorType: Int) {
            Log2.logger.e(TAG, "IProtocolCallback onError: called, sessionKey = $sessionKey, reason = $errorType")
            sessionInfos[sessionKey]?.let {
                it.update(sessionInfo)
                // Error types -2 and -1 map to common and timeout errors; every other value is
                // reported as unknown.
                when (errorType) {
                    -2 -> {
                        sessionCallback?.onError(sessionKey, it, SessionCallback.SessionError.ERR_COMMON)
                    }
                    -1 -> {
                        sessionCallback?.onError(sessionKey, it, SessionCallback.SessionError.ERR_TIMEOUT)
                    }
                    else -> {
                        sessionCallback?.onError(sessionKey, it, SessionCallback.SessionError.ERR_UNKNOWN)
                    }
                }
            }
        }

        override fun onUpdate(sessionKey: String, sessionInfo: SessionInfo) {
            Log2.logger.e(TAG, "IProtocolCallback onUpdate: called, sessionKey = $sessionKey, sessionInfo = $sessionInfo")
            sessionInfos[sessionKey]?.let {
                it.update(sessionInfo)
                sessionCallback?.onUpdate(sessionKey, it)
            }
        }

        override fun onTips(case: Int) {
            Log2.logger.e(TAG, "IProtocolCallback onTips: called, case = $case")
            // 1 is reported for an unsupported media type
            if (case == 1) {
                sessionCallback?.onTips(SessionCallback.SessionTip.CASE_UNSUPPORTED_MIME)
            }
        }

        override fun onStop(sessionKey: String, sessionInfo: SessionInfo) {
            Log2.logger.e(TAG, "IProtocolCallback onStop: called, sessionKey = $sessionKey")
            sessionInfos[sessionKey]?.let {
                it.update(sessionInfo)
                sessionCallback?.onStop(sessionKey, it)
            }
        }

        override fun onStart(sessionKey: String, sessionInfo: SessionInfo) {
            Log2.logger.e(TAG, "IProtocolCallback onStart: called, sessionKey = $sessionKey, sessionInfo = $sessionInfo")
            // Replaces any existing entry for the key with a freshly converted info, so data from
            // an earlier session under the same key is discarded.
            val ezSessionInfo = EzSessionInfo.convert2EzSessionInfo(sessionInfo)
            sessionInfos[sessionKey] = ezSessionInfo
            sessionCallback?.onStart(sessionKey, ezSessionInfo)
        }
    }

    /**
     * video size callback
     */
    private val videoSizeListener = object : VideoSizeListener {
        // Forwards size changes only for known sessions, passing the stored info along with the
        // dimensions.
        override fun onVideoSizeChanged(sessionKey: String, width: Int, height: Int) {
            sessionInfos[sessionKey]?.let {
                videoSizeCallback?.onVideoSizeChanged(sessionKey, width, height, it)
            }
        }
    }

    /**
     * 视频播放器相关回调
     */
    private val playerListener = object : PlayerListener {
        // Player events are forwarded to the host by session key, mostly unchanged.
        override fun onSeekComplete(sessionKey: String) {
            this@JalneNixController.playerCallback?.onSeekComplete(sessionKey)
        }

        override fun onBufferingStart(sessionKey: String) {
            this@JalneNixController.playerCallback?.onBufferingStart(sessionKey)
        }

        override fun onBufferingEnd(sessionKey: String) {
            this@JalneNixController.playerCallback?.onBufferingEnd(sessionKey)
        }

        override fun onCompletion(sessionKey: String) {
            this@JalneNixController.playerCallback?.onCompletion(sessionKey)
        }

        override fun onVideoSizeChanged(sessionKey: String, width: Int, height: Int) {
            // Unlike the other player events, this one is dropped when the session info is gone,
            // because the info is part of the callback.
            sessionInfos[sessionKey]?.let {
                this@JalneNixController.playerCallback?.onVideoSizeChanged(sessionKey, it, width, height)
            }
        }

        override fun onDisplaySizeChanged(sessionKey: String, width: Int, height: Int) {
            // Ignored
        }

        override fun onProgress(sessionKey: String, currentPosition: Long) {
            this@JalneNixController.playerCallback?.onProgress(sessionKey, currentPosition)
        }

        // No event is sent when the player reports none of the three states.
        override fun onPlayStateChanged(sessionKey: String) {
            if (isPlaying(sessionKey)) {
                playerCallback?.onPlayStateChanged(sessionKey, PlayerState.PlayState.PLAYING)
            } else if (isPaused(sessionKey)) {
                playerCallback?.onPlayStateChanged(sessionKey, PlayerState.PlayState.PAUSED_PLAYBACK)
            } else if (isStopped(sessionKey)) {
                playerCallback?.onPlayStateChanged(sessionKey, PlayerState.PlayState.STOPPED)
            }
        }

        override fun onError(sessionKey: String, err: PlayerListener.ErrorType) {
            // Player error types map one to one for timeout and common; anything else becomes
            // unknown.
            when (err) {
                PlayerListener.ErrorType.ERR_TIMEOUT -> {
                    this@JalneNixController.playerCallback?.onError(sessionKey, PlayerCallback.PlayerErrorCode.ERR_TIMEOUT)
                }
                PlayerListener.ErrorType.ERR_COMMON -> {
                    this@JalneNixController.playerCallback?.onError(sessionKey, PlayerCallback.PlayerErrorCode.ERR_COMMON)
                }
                else -> {
                    this@JalneNixController.playerCallback?.onError(sessionKey, PlayerCallback.PlayerErrorCode.ERR_UNKNOWN)
                }
            }
        }

        override fun onPrepared(sessionKey: String) {
            // If the session info is missing, the elvis return leaves the method before the
            // callback runs, so onPrepared is never delivered without an info.
            this@JalneNixController.playerCallback?.onPrepared(sessionKey, sessionInfos[sessionKey] ?: return)
        }

        override fun onBufferingUpdate(sessionKey: String, percent: Int) {
            this@JalneNixController.playerCallback?.onBufferingUpdate(sessionKey, percent)
        }
    }

    fun initPlayer(sessionKey: String, url: String?) {
        Log2.logger.d(TAG, "initPlayer: called, sessionKey = $sessionKey, url = $url")
        // Any earlier player for the key is released first, so calling this twice never leaves two
        // live players.
        sessionInfoPlayerMap.remove(sessionKey)?.release()
        val player = PlayerFactory.createPlayer(sessionKey, mApplication, url)
        // The listener is attached before the player is stored and before startPlayer can start
        // it.
        player.setCallback(playerListener)
        sessionInfoPlayerMap[sessionKey] = player
    }

    fun stopListenAll() {
        Log2.logger.e(TAG, "stopListenAll: called")
        // Every running service is stopped, and the map is then emptied so startSingleListen can
        // start the same ids again.
        castServices.forEach {
            Log2.logger.e(TAG, "stopListenAll: called, serviceId = ${it.key}")
            it.value.stopService()
        }
        castServices.clear()
    }

    /**
     * 中途断开连接
     * disconnect.
     */
    fun disconnect(sessionKey: String) {
        Log2.logger.e(TAG, "disconnect: called, sessionKey = $sessionKey")
        // Same order as grab: notify the protocol side, then drop the info, leaving the player in
        // place.
        sessionInfos[sessionKey]?.protocolController?.disconnect(sessionKey)
        releaseSession(sessionKey)
    }

    fun showInContainer(sessionKey: String, container: FrameLayout) {
        // Does nothing when the session is unknown or has no protocol controller.
        sessionInfos[sessionKey]?.protocolController?.startMirror(sessionKey, container)
    }

    /**
     * the player setCallback
     */
    fun setPlayerCallback(callback: PlayerCallback): JalneNixController {
        // Each setter replaces the previous callback and returns the controller, so setters can be
        // chained.
        playerCallback = callback
        return this
    }

    /**
     * the service setCallback
     */
    fun setServiceCallback(callback: ServiceCallback): JalneNixController {
        serviceCallback = callback
        return this
    }

    /**
     * the protocol setCallback
     */
    fun setSessionCallback(callback: SessionCallback): JalneNixController {
        sessionCallback = callback
        return this
    }

    fun setSizeCallback(callback: VideoSizeCallback): JalneNixController {
        videoSizeCallback = callback
        return this
    }

    fun getPlayerType(sessionKey: String): PlayerType {
        Log2.logger.d(TAG, "getPlayerType: called, sessionKey = $sessionKey")
        // Any player that is not a TTCastPlayer, and a missing player, count as LIVE. MIRROR is never
        // returned here.
        val player = sessionInfoPlayerMap[sessionKey] ?: return PlayerType.LIVE
        return if (player is TTCastPlayer) PlayerType.TT else PlayerType.LIVE
    }

    fun getMirrorCallback(): MirrorCallback {
        // The same instance is returned every time, and it resolves sessions at call time.
        return mirrorCallback
    }

    /**
     * The host-side counterpart of the reverse-control listener. It routes through the same
     * per-key methods but reports analytics with the Receiver role.
     */
    val videoController = object : PlayerState {
        override fun setMute(sessionKey: String, isMuted: Boolean) {
            this@JalneNixController.setMute(sessionKey, isMuted)
        }

        override fun pause(sessionKey: String) {
            Log2.logger.d(TAG, "IEzVideoController pause: called")
            this@JalneNixController.pause(sessionKey)
            ControlHub.Analytics.getInstance(Any()).reportPause(ControlRole.Receiver)
        }

        override fun play(sessionKey: String) {
            Log2.logger.d(TAG, "IEzVideoController play: called")
            this@JalneNixController.play(sessionKey)
            ControlHub.Analytics.getInstance(Any()).reportPlay(ControlRole.Receiver)
        }

        override fun seekTo(sessionKey: String, position: Int) {
            Log2.logger.d(TAG, "IEzVideoController seek: called")
            // Like onSeek, forward or backward is judged against the position before seeking.
            ControlHub.Analytics.getInstance(Any()).reportSeek(ControlRole.Receiver, position > this@JalneNixController.getCurrentPosition(sessionKey))
            this@JalneNixController.seekTo(sessionKey, position)
        }

        override fun getCurrentPosition(sessionKey: String): Int {
            Log2.logger.d(TAG, "IEzVideoController getCurrentPosition: called")
            return this@JalneNixController.getCurrentPosition(sessionKey)
        }

        override fun getDuration(sessionKey: String): Int {
            Log2.logger.d(TAG, "IEzVideoController getDuration: called")
            return this@JalneNixController.getDuration(sessionKey)
        }

        override fun getPlayState(sessionKey: String): PlayerState.PlayState? {
            Log2.logger.d(TAG, "IEzVideoController getPlayState: called")
            // Unlike the reverse-control variant, a key with no player also ends in the fallback
            // branch and is reported as PLAYING rather than STOPPED.
            return if (isPlaying(sessionKey)) {
                PlayerState.PlayState.PLAYING
            } else if (isPaused(sessionKey)) {
                PlayerState.PlayState.PAUSED_PLAYBACK
            } else if (isStopped(sessionKey)) {
                PlayerState.PlayState.STOPPED
            } else {
                // No known state: treat as playing
                PlayerState.PlayState.PLAYING
            }
        }

        override fun setPreferOption(sessionKey: String, isPreferCaton: Boolean) {
            this@JalneNixController.setPreferOption(sessionKey, isPreferCaton)
        }
    }

    /**
     * getPlayerType returns only LIVE or TT.
     */
    enum class PlayerType {
        LIVE, TT, MIRROR
    }

    enum class ServiceType {
        /**
         * Only BYTECAST leads to a service being started by startListen.
         */
        BYTECAST,
        INVALID
    }

    enum class CastMode {
        LIVE,
        TT,
        MIRROR,
        SIMPLE
    }
}
