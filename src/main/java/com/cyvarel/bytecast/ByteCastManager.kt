/*
 * Bridges a cast SDK service to the app-facing CastService interface. SDK callbacks for server
 * state, cast events, client messages and reverse playback control arrive through four listener
 * objects, are matched to a session by client id, and are passed to whichever app callbacks were
 * set. All listeners share the sessions map. It is keyed by the client id cut at its first
 * underscore; start events fill it, later cast events update it, and stop events, disconnect and
 * grab clear it. Control calls do nothing until startService has run, because the loader and
 * active control are copied from the SDK service only after it starts. Session objects given to
 * the app are built by SessionInfoFactory with two controller objects, which route app requests
 * back here by session key.
 */
package com.cyvarel.bytecast

import android.app.Application
import android.text.TextUtils
import android.widget.FrameLayout
import com.zaltatro.cast.common.api.IServerListener
import com.zaltatro.cast.common.api.multiple.IMultipleActiveControl
import com.zaltatro.cast.common.api.multiple.IMultipleLoader
import com.zaltatro.cast.common.api.multiple.IMultipleReverseControl
import com.zaltatro.cast.common.sink.CastInfo
import com.zaltatro.cast.common.sink.ClientInfo
import com.zaltatro.cast.common.sink.IMessageListener
import com.zaltatro.cast.common.sink.ServerInfo
import com.zaltatro.cast.common.sink.ServiceInfo
import com.zaltatro.cast.common.sink.Statistics
import com.cyvarel.bytecast.entity.ByteInfo
import app.cast.sdk.SdkService
import app.cast.sdk.SessionInfoFactory
import common.log.AppLog2
import app.cast.api.CastService
import app.cast.api.MirrorController
import app.cast.api.ProtocolController
import app.cast.api.ProtocolListener
import app.cast.api.ReverseControlListener
import app.cast.api.ReverseControlListener.ReversePlayState
import app.cast.api.ServiceListener
import app.cast.api.VideoSizeListener
import java.util.HashMap

/**
 * The Application is used only to construct the SdkService.
 */
class ByteCastManager(mApplication: Application) : CastService {

    /**
     * The four app callbacks stay null until their setters are called. Each forwarding site uses a
     * safe call, so events that arrive earlier are dropped rather than queued.
     */
    private var serverCallback: ServiceListener? = null
    private var sessionCallback: ProtocolListener? = null
    private var mirrorCallback: VideoSizeListener? = null
    private var playbackCallback: ReverseControlListener? = null

    private val castService: SdkService = SdkService(mApplication)
    /**
     * Both stay null until startService copies them from castService after start(). Until then,
     * the safe calls made on them do nothing.
     */
    private var multipleLoader: IMultipleLoader? = null
    private var activeControl: IMultipleActiveControl? = null
    /**
     * Maps a session key, which is the client id up to its first underscore, to the ByteInfo
     * holding the latest full client id and CastInfo. A client that comes back with a new suffix,
     * e.g. "abc_1" then "abc_2", lands on the same entry "abc".
     */
    private val sessions: HashMap<String, ByteInfo> = hashMapOf()

    /**
     * Passed to every session built by SessionInfoFactory so the app can drive a session by its
     * key. Each method looks the key up in sessions and sends nothing to the SDK when the key is
     * unknown.
     */
    private val controlListener = object : ProtocolController {
        override fun startMirror(sessionKey: String, container: FrameLayout) {
            AppLog2.logger.log(
                LOG_TAG, "startMirror: called, sessionKey = $sessionKey, container = $container"
            )
            sessions[sessionKey]?.let {
                // The mirror view is loaded by full client id into the caller's container, using
                // that container's own context.
                multipleLoader?.loadMirror(it.clientId, container.context, container)
            }
        }

        override fun disconnect(sessionKey: String) {
            AppLog2.logger.log(LOG_TAG, "disconnect: called, sessionKey = $sessionKey")
            sessions[sessionKey]?.let {
                // 102: the cast has already stopped
                if (it.castInfo?.infoType != 102) {
                    activeControl?.stop(it.clientId, false)
                }
            }
            // The entry is removed whether or not a stop was sent, so later events for this client
            // find no session until a new start event arrives.
            sessions.remove(sessionKey)
        }

        override fun grab(sessionKey: String) {
            AppLog2.logger.log(LOG_TAG, "grab: called, sessionKey = $sessionKey")
            // Drops the session from the map without asking the SDK to stop the client, unlike
            // disconnect.
            sessions.remove(sessionKey)
        }
    }

    /**
     * Second controller passed to SessionInfoFactory; it sends text to a client and mutes mirror
     * audio by session key.
     */
    private val mirrorControl = object : MirrorController {
        override fun sendMessage(sessionKey: String, message: String) {
            AppLog2.logger.log(
                LOG_TAG, "sendMessage: called, sessionKey = $sessionKey, message = $message"
            )
            sessions[sessionKey]?.let {
                castService.sendMessage(it.castInfo, message)
            }
        }

        override fun muteMirror(sessionKey: String, mute: Boolean) {
            AppLog2.logger.log(
                LOG_TAG, "muteMirror: called, sessionKey = $sessionKey, mute = $mute"
            )
            sessions[sessionKey]?.let {
                // Mute maps to player volume 0 and unmute to full volume 1, so any earlier volume
                // level is not restored.
                activeControl?.setPlayerVolume(it.clientId, if (mute) 0f else 1f)
            }
        }
    }

    /**
     * Receives server and cast events from the cast SDK.
     */
    private val serverListener = object : IServerListener {
        override fun onAudioFrame(
            bytes: ByteArray?,
            id: Int,
            size: Int,
            sampleRate: Int,
            channels: Int,
            timestamp: Long
        ) {
            super.onAudioFrame(bytes, id, size, sampleRate, channels, timestamp)
        }

        override fun onAuthSDK(id: Int, code: Int) {
            super.onAuthSDK(id, code)
        }

        override fun onCast(serviceId: Int, castInfo: CastInfo?) {
            AppLog2.logger.log(LOG_TAG, "onCast: called, id = $serviceId, castInfo = $castInfo")
            castInfo?.let {
                // Events whose mimeType fails isSupportedMimeType are ignored, except a start
                // event (100), which stops that client and reports tip 1 to the app. Accepted
                // events are dispatched by infoType as the logs name them (100 start, 101 cast,
                // 102 stop, 103 size change); any other infoType is ignored.
                if (!isSupportedMimeType(it.mimeType)) {
                    if (it.infoType == 100) {
                        activeControl?.stop(it.clientID, false)
                        sessionCallback?.onTips(1)
                    }
                } else {
                    when (it.infoType) {
                        100 -> {
                            AppLog2.logger.log(LOG_TAG, "onCast: called, infoType = TYPE_START")
                            doOnTypeStart(it)
                        }

                        101 -> {
                            AppLog2.logger.log(LOG_TAG, "onCast: called, infoType = TYPE_CAST")
                            doOnTypeCast(it)
                        }

                        102 -> {
                            AppLog2.logger.log(LOG_TAG, "onCast: called, infoType = TYPE_STOP")
                            doOnTypeStop(it)
                        }

                        103 -> {
                            AppLog2.logger.log(LOG_TAG, "onCast: called, infoType = TYPE_SIZE_CHANGED")
                            doOnTypeSizeChanged(it)
                        }
                    }
                }
            }
        }

        override fun onConnect(id: Int, info: ClientInfo?) {
            AppLog2.logger.log(LOG_TAG, "onConnect: called, id = $id, info = $info")
            super.onConnect(id, info)
        }

        override fun onDisconnect(id: Int, info: ClientInfo?) {
            AppLog2.logger.log(LOG_TAG, "onDisconnect: called, id = $id, info = $info")
            super.onDisconnect(id, info)

        }

        override fun onError(id: Int, what: Int, extra: Int) {
            AppLog2.logger.log(LOG_TAG, "onError: called, id = $id, what = $what, extra = $extra")
            // Errors pass straight through to the server callback with the SDK's id and codes
            // unchanged.
            serverCallback?.onError(id, what, extra)
        }

        override fun onSinkLatencyStat(id: Int, key: String?, value: String?) {
            super.onSinkLatencyStat(id, key, value)
        }

        override fun onSinkStuckStat(id: Int, key: String?, value: String?) {
            super.onSinkStuckStat(id, key, value)
        }

        override fun onStart(id: Int) {
            super.onStart(id)
        }

        override fun onStart(serviceId: Int, serverInfo: ServerInfo?) {
            AppLog2.logger.log(
                LOG_TAG, "onStart: called, serviceId = $serviceId, serverInfo = $serverInfo"
            )
            // The SDK's ServerInfo is only logged; the app receives a new ServerInfo built from
            // the service id alone.
            serverCallback?.onStart(serviceId, com.cyvarel.icast.entity.ServerInfo(serviceId))
        }

        override fun onStartMirrorAuthorization(): Boolean {
            return super.onStartMirrorAuthorization()
        }

        override fun onStartRecorder(id: Int) {
            super.onStartRecorder(id)
        }

        override fun onStatistics(statistics: Statistics?) {
        }

        override fun onStop(serviceId: Int) {
            AppLog2.logger.log(LOG_TAG, "onStop: called, serviceId = $serviceId")
            serverCallback?.onStop(serviceId)
        }

        override fun onStopRecorder(id: Int) {
            super.onStopRecorder(id)
        }
    }

    /**
     * Receives messages sent by cast clients.
     */
    private val messageListener = object : IMessageListener {
        override fun onMessage(serviceInfo: ServiceInfo?, message: String?) {
            AppLog2.logger.log(
                LOG_TAG, "onMessage: called, serviceInfo = $serviceInfo, message = $message"
            )
            serviceInfo?.let {
                // Sessions are keyed by trimmed client id, so this finds an entry only when the
                // sender's ip equals such a key.
                val byteInfo = sessions[it.ip]
                if (byteInfo != null) {
                    // A matching session is announced again to the app through onUpdate with a
                    // freshly built session object. The message text itself is not forwarded.
                    val sessionInfo =
                        SessionInfoFactory.instance.create(byteInfo, controlListener, mirrorControl)
                    sessionCallback?.onUpdate(byteInfo.sessionKey, sessionInfo)
                }
            }
        }

        override fun onMessageSync(messageRequest: String?): String {
            AppLog2.logger.log(
                LOG_TAG, "onMessageSync: called, messageRequest = $messageRequest"
            )
            return ""
        }
    }

    /**
     * Multiple Protocol端反控状态的回调
     */
    private val reverseControl = object : IMultipleReverseControl {

        // The handlers that look up a session all take the same path. A null client id becomes an
        // empty string, findSessionKey trims it to a session key, and only a registered session
        // reaches the playback callback. Otherwise queries return defaults (0, "STOPPED", or the
        // interface's own getVolume) and commands are dropped.
        override fun getCurrentPosition(clientId: String?): Int {
            AppLog2.logger.log(
                LOG_TAG, "IMultipleReverseControl getCurrentPosition: called, clientId = $clientId"
            )
            val sessionKey = findSessionKey(clientId = clientId ?: "") ?: ""
            if (sessionKey.isNotEmpty()) {
                // A missing playback callback also yields 0.
                return playbackCallback?.getCurrentPosition(sessionKey = sessionKey) ?: 0
            }
            return 0
        }

        override fun getDuration(clientId: String?): Int {
            AppLog2.logger.log(
                LOG_TAG, "IMultipleReverseControl getDuration: called, clientId = $clientId"
            )
            val sessionKey = findSessionKey(clientId = clientId ?: "") ?: ""
            if (sessionKey.isNotEmpty()) {
                return playbackCallback?.getDuration(sessionKey = sessionKey) ?: 0
            }
            return 0
        }

        override fun getPlayState(clientId: String?): String {
            AppLog2.logger.log(
                LOG_TAG, "IMultipleReverseControl getPlayState: called, clientId = $clientId"
            )
            // Starts as "STOPPED" and is overwritten only for PLAYING and PAUSED_PLAYBACK. Any
            // other state, a null result or an unknown client reports "STOPPED".
            var playState: String = "STOPPED"
            val sessionKey = findSessionKey(clientId = clientId ?: "") ?: ""
            if (sessionKey.isNotEmpty()) {
                when (playbackCallback?.getPlayState(
                    sessionKey = sessionKey
                )) {
                    ReversePlayState.PLAYING -> {
                        playState = "PLAYING"

                    }

                    ReversePlayState.PAUSED_PLAYBACK -> {
                        playState = "PAUSED_PLAYBACK"
                    }

                    else -> {
                    }
                }
            }
            return playState

        }

        override fun getVolume(clientId: String?): Int {
            AppLog2.logger.log(
                LOG_TAG, "IMultipleReverseControl getVolume: called, clientId = $clientId"
            )
            val sessionKey = findSessionKey(clientId = clientId ?: "") ?: ""
            if (sessionKey.isNotEmpty()) {
                // Falls back to the interface's default when the callback is absent or returns
                // null.
                return playbackCallback?.onGetVolume(sessionKey = sessionKey) ?: super.getVolume(
                    clientId
                )
            }
            return super.getVolume(clientId)

        }

        override fun onAddVolume(clientId: String?) {
            super.onAddVolume(clientId)
        }

        override fun onPause(clientId: String?) {
            AppLog2.logger.log(
                LOG_TAG, "IMultipleReverseControl onPause: called, clientId = $clientId"
            )

            val sessionKey = findSessionKey(clientId = clientId ?: "") ?: ""
            if (sessionKey.isNotEmpty()) {
                playbackCallback?.onPause(sessionKey = sessionKey)
            }
        }

        override fun onPlay(clientId: String?, rate: Float) {
            AppLog2.logger.log(
                LOG_TAG, "IMultipleReverseControl onPlay: called, clientId = $clientId"
            )
            val sessionKey = findSessionKey(clientId = clientId ?: "") ?: ""
            if (sessionKey.isNotEmpty()) {
                // The SDK's rate is passed on unchanged as the speed.
                playbackCallback?.onPlay(sessionKey = sessionKey, speed = rate)
            }
        }

        override fun onSeek(clientId: String?, position: Long, strategy: Int) {
            AppLog2.logger.log(
                LOG_TAG, "IMultipleReverseControl onSeek: called, clientId = $clientId, position = $position"
            )
            val sessionKey = findSessionKey(clientId = clientId ?: "") ?: ""
            if (sessionKey.isNotEmpty()) {
                // The position is passed through unchanged, in ms. The seek strategy is
                // not passed on.
                playbackCallback?.onSeek(sessionKey = sessionKey, position = position)
            }
        }

        override fun onSpeed(clientId: String?, speed: Float) {
        }
        override fun onStop(clientId: String?) {
            AppLog2.logger.log(
                LOG_TAG, "IMultipleReverseControl onStop: called, clientId = $clientId"
            )
            val sessionKey = findSessionKey(clientId = clientId ?: "") ?: ""
            if (sessionKey.isNotEmpty()) {
                playbackCallback?.onStop(sessionKey = sessionKey)
            }
        }

        override fun onSubVolume(clientId: String?) {
            super.onSubVolume(clientId)

        }

        override fun onVolume(clientId: String?, volume: Int) {
            AppLog2.logger.log(
                LOG_TAG, "IMultipleReverseControl onVolume: called, clientId = $clientId"
            )
            val sessionKey = findSessionKey(clientId = clientId ?: "") ?: ""
            if (sessionKey.isNotEmpty()) {
                // The volume is passed on unchanged; no range check is applied here.
                playbackCallback?.onSetVolume(sessionKey = sessionKey, volume = volume)
            }
        }
    }

    /**
     * Start Cast Protocol service.
     *
     * @param name device name
     * @param deviceId device id
     */
    override fun startService(name: String, deviceId: String) {
        AppLog2.logger.log(LOG_TAG, "startService: called, name = $name, deviceId = $deviceId")
        castService.apply {
            serviceName = name
            this.deviceId = deviceId

            // The listeners are set before start(), and the loader and active control are copied
            // after it. These copies are what every stop, volume and mirror call in this class
            // uses.
            setServerListener(this@ByteCastManager.serverListener)
            setMessageListener(this@ByteCastManager.messageListener)
            reverseControl = this@ByteCastManager.reverseControl

            start()

            this@ByteCastManager.multipleLoader = loader
            // Inside apply, this is castService, so the right side reads the SDK service's
            // property while the left side names the manager's field explicitly.
            this@ByteCastManager.activeControl = this.activeControl
        }
    }

    /**
     * Stop Cast Protocol service.
     */
    override fun stopService() {
        AppLog2.logger.log(LOG_TAG, "stopService: called")
        // Only the SDK service is stopped; sessions, callbacks and the copied loader and control
        // are kept.
        castService.stop()
    }

    override fun setSessionCallback(callback: ProtocolListener) {
        this.sessionCallback = callback
    }

    override fun setServerCallback(callback: ServiceListener) {
        this.serverCallback = callback
    }

    override fun setMirrorCallback(callback: VideoSizeListener) {
        this.mirrorCallback = callback
    }

    override fun setPlaybackCallback(callback: ReverseControlListener) {
        this.playbackCallback = callback
    }

    private fun isSupportedMimeType(mimetype: Int): Boolean {
        // Accepts mimeType 0 and 102 only, the same two values that loadUrlCast handles.
        return mimetype == 0 || mimetype == 102
    }

    private fun doOnTypeStart(castInfo: CastInfo) {
        val clientId = castInfo.clientID
        AppLog2.logger.log(LOG_TAG, "doOnTypeStart: called, clientId = $clientId")
        // Looks the session up by trimmed id. On a miss, a new ByteInfo is stored under the
        // trimmed key, e.g. "abc_7" is stored as "abc" with clientId "abc_7".
        var sessionKey = findSessionKey(clientId = clientId) ?: ""
        if (sessionKey.isEmpty()) {
            sessionKey = trimClientIdSuffix(clientId)
            val byteInfo = ByteInfo(sessionKey = sessionKey, clientId = clientId)
            byteInfo.castInfo = castInfo
            sessions[sessionKey] = byteInfo
        } else {
            val byteInfo = sessions[sessionKey] ?: ByteInfo(sessionKey = sessionKey, clientId = clientId)
            // For a known session, the previous client is stopped when its full id differs (e.g.
            // "abc_1" replaced by "abc_7") before the entry takes the new id and CastInfo.
            stopIfClientChanged(byteInfo.clientId, clientId)
            byteInfo.clientId = clientId
            byteInfo.castInfo = castInfo
        }

        // Reads the map again so the app's onStart receives the stored entry in both branches.
        val byteInfo = sessions[sessionKey]
        if (byteInfo != null && sessionKey.isNotEmpty()) {
            val sessionInfo =
                SessionInfoFactory.instance.create(byteInfo, controlListener, mirrorControl)
            sessionCallback?.onStart(sessionKey, sessionInfo)
        }
    }

    private fun doOnTypeCast(castInfo: CastInfo) {
        val clientId = castInfo.clientID
        AppLog2.logger.log(LOG_TAG, "doOnTypeCast: called, clientId = $clientId")
        val sessionKey = findSessionKey(clientId)
        // Cast events for a client with no session, meaning no earlier start event, are dropped.
        if (sessionKey != null && sessionKey.isNotEmpty()) {
            sessions[sessionKey]?.let {
                it.clientId = clientId
                it.castInfo = castInfo
                // loadCast throws IllegalStateException for an unknown castType, and the exception
                // propagates out of onCast.
                loadCast(it)
            }
        }
    }

    private fun doOnTypeStop(castInfo: CastInfo) {
        val clientId = castInfo.clientID
        AppLog2.logger.log(LOG_TAG, "doOnTypeStop: called, clientId = $clientId")
        val sessionKey = findSessionKey(clientId)
        if (sessionKey != null && sessionKey.isNotEmpty()) {
            sessions[sessionKey]?.let {
                it.clientId = clientId
                it.castInfo = castInfo
                val sessionInfo = SessionInfoFactory.instance.create(it, controlListener, mirrorControl)
                // castInfo was assigned just above, so the !! holds. A stopReason of 1 reports a
                // normal onStop; 2, 3 and any other value report onError with codes -1, -2 and -3.
                val stopReason = it.castInfo!!.stopInfo.stopReason
                when (stopReason) {
                    1 -> {
                        sessionCallback?.onStop(sessionKey, sessionInfo)
                    }

                    2 -> {
                        sessionCallback?.onError(
                            sessionKey,
                            sessionInfo,
                            -1
                        )
                    }

                    3 -> {
                        sessionCallback?.onError(
                            sessionKey,
                            sessionInfo,
                            -2
                        )
                    }

                    else -> {
                        sessionCallback?.onError(
                            sessionKey,
                            sessionInfo,
                            -3
                        )
                    }
                }
            }
            // Removal follows the callback, so the app is notified while the entry still exists.
            // Afterwards, a disconnect on this key finds nothing and sends no stop.
            sessions.remove(sessionKey)
        }
    }

    private fun doOnTypeSizeChanged(castInfo: CastInfo) {
        val clientId = castInfo.clientID
        AppLog2.logger.log(LOG_TAG, "doOnTypeSizeChanged: called, clientId = $clientId")
        val sessionKey = findSessionKey(clientId)
        if (sessionKey != null && sessionKey.isNotEmpty()) {
            sessions[sessionKey]?.let {
                it.clientId = clientId
                it.castInfo = castInfo
                // Width and height come from the new CastInfo's sizeInfo and are passed on
                // unchanged.
                mirrorCallback?.onVideoSizeChanged(
                    sessionKey, castInfo.sizeInfo.width, castInfo.sizeInfo.height
                )
            }
        }
    }

    private fun stopIfClientChanged(clientId: String, newClientId: String) {
        // TextUtils.equals treats two nulls as equal. Only the old id is stopped, with the same
        // false flag as the other stop calls.
        if (!TextUtils.equals(clientId, newClientId)) {
            activeControl?.stop(clientId, false)
        }
    }

    /**
     * Map keys are unique, so at most one key can equal the trimmed id, and the loop returns that
     * key or null. For example, "abc_3" finds "abc" if that key is stored.
     */
    private fun findSessionKey(clientId: String): String? {
        val cid = trimClientIdSuffix(clientId)
        var sessionKey: String? = null
        sessions.keys.forEach {
            if (TextUtils.equals(cid, it)) {
                sessionKey = it
            }
        }
        return sessionKey
    }

    private fun loadCast(byteInfo: ByteInfo) {
        // castType 1 goes to loadUrlCast and 2 to loadMirrorCast; a null castInfo does nothing.
        byteInfo.castInfo?.let {
            when (it.castType) {
                1 -> {
                    loadUrlCast(byteInfo)
                }

                2 -> {
                    loadMirrorCast(byteInfo)
                }

                else -> {
                    throw IllegalStateException("loadCast: called. CastInfo's castType is invalid. Which is ${it.castType}")
                }
            }
        }
    }

    private fun loadUrlCast(byteInfo: ByteInfo) {
        AppLog2.logger.log(LOG_TAG, "loadUrlCast: called, byteInfo = $byteInfo")
        byteInfo.castInfo?.let {
            when (it.mimeType) {
                // Only mimeType 0 and 102 notify the app; other values pass silently, though
                // onCast has already filtered them out.
                0, 102 -> {
                    AppLog2.logger.log(LOG_TAG, "loadUrlCast: called, case VIDEO, MIME_TYPE_VIDEO")
                    val sessionInfo =
                        SessionInfoFactory.instance.create(byteInfo, controlListener, mirrorControl)
                    sessionCallback?.onCast(byteInfo.sessionKey, sessionInfo)
                }
            }
        }
    }

    private fun loadMirrorCast(byteInfo: ByteInfo) {
        AppLog2.logger.log(LOG_TAG, "loadMirrorCast: called, byteInfo = $byteInfo")
        val sessionInfo =
            SessionInfoFactory.instance.create(byteInfo, controlListener, mirrorControl)
        // Mirror casts notify onCast without any mimeType check.
        sessionCallback?.onCast(byteInfo.sessionKey, sessionInfo)
    }

    private fun trimClientIdSuffix(clientID: String): String {
        // Cuts at the first underscore only when it is not the first character. "abc_1_2" gives
        // "abc", while "_abc" and "abc" are returned unchanged.
        val index = clientID.indexOf("_")
        if (index > 0) {
            return clientID.substring(0, index)
        }
        return clientID
    }

    companion object {
        private const val LOG_TAG = "ByteCastManager"
    }

}
