/*
 * Wraps one SinkDevice behind start and stop and reports its life to the IServerListener. start
 * copies the app's top-level asset files into filesDir, builds and configures a device, and keeps
 * it only once device.start() returns true; stop stops it and drops it. One MirrorChannel backs
 * both loader and the volume half of activeControl, while ending a client's cast goes through the
 * running device's notifyPreempt. Listener and reverse control references are handed to the device
 * inside start.
 */
package app.cast.sdk

import android.app.Application
import android.util.Log
import app.cast.sdk.mirror.MirrorChannel
import com.zaltatro.cast.common.api.IServerListener
import com.zaltatro.cast.common.api.multiple.IMultipleActiveControl
import com.zaltatro.cast.common.api.multiple.IMultipleLoader
import com.zaltatro.cast.common.api.multiple.IMultipleReverseControl
import com.zaltatro.cast.common.sink.CastInfo
import com.zaltatro.cast.common.sink.ClientInfo
import com.zaltatro.cast.common.sink.IMessageListener
import com.zaltatro.cast.common.sink.IPreemptListener
import com.zaltatro.cast.common.sink.ServerInfo
import com.zaltatro.dlna.sink.impl.SinkDevice
import java.io.File

/**
 * The cast SDK's service: runs SinkDevice, the DLNA renderer, in multiple-cast mode. Set the
 * name, listeners and [reverseControl] before [start]; [loader] and [activeControl] serve the
 * running service. Service id 1 is reported with every event.
 */
class SdkService(private val application: Application) {

    var serviceName: String = ""
    var deviceId: String = ""
    /**
     * Handed to the device only inside start, so assigning it later does not reach a running
     * device.
     */
    var reverseControl: IMultipleReverseControl? = null

    private var serverListener: IServerListener? = null
    private var messageListener: IMessageListener? = null
    /**
     * Null until a start succeeds and again after stop; while it is null, activeControl.stop does
     * nothing.
     */
    private var sinkDevice: SinkDevice? = null
    private val mirrorChannel = MirrorChannel()

    val loader: IMultipleLoader = mirrorChannel

    val activeControl: IMultipleActiveControl = object : IMultipleActiveControl {
        /**
         * Ends the cast of the client whose ip is the part of [clientId] before "_".
         */
        override fun stop(clientId: String?, notify: Boolean) {
            val info = ClientInfo()
            // "x_1" gives "x"; an id without "_" is used whole, and a null id leaves ip null.
            info.ip = clientId?.substringBefore("_")
            sinkDevice?.notifyPreempt(false, info)
        }

        override fun setPlayerVolume(clientId: String?, volume: Float) {
            mirrorChannel.setPlayerVolume(clientId, volume)
        }
    }

    fun setServerListener(listener: IServerListener) {
        serverListener = listener
    }

    /**
     * Messages come only over the mirror channel, which the DLNA renderer does not open.
     */
    fun setMessageListener(listener: IMessageListener) {
        messageListener = listener
    }

    /**
     * Copies the device and service descriptions from the assets to the files directory, where
     * SinkDevice reads them, and starts it. Reports onStart, or onError(1, 1, 0) when the device
     * cannot be made or started.
     */
    fun start() {
        Log.i(TAG, "start: name = $serviceName, deviceId = $deviceId")
        try {
            copyAssets()
            val device = SinkDevice(application)
            device.setDeviceName(serviceName)
            device.setMultipleCast(true)
            device.setServerListener(serverListener)
            device.setMultipleReverseControl(reverseControl)
            // Every new cast is let in.
            device.setPreemptListener(IPreemptListener { device.notifyPreempt(true, it) })
            // The device is kept only after it starts, so a failed start does not replace
            // sinkDevice.
            if (!device.start()) {
                Log.e(TAG, "start: SinkDevice did not start")
                serverListener?.onError(SERVICE_ID, ERROR_START, 0)
                return
            }
            sinkDevice = device
            // ServerInfo carries only the service name; its other fields keep their defaults.
            serverListener?.onStart(SERVICE_ID, ServerInfo().apply { name = serviceName })
        } catch (e: Exception) {
            // An exception from copying assets or from making or starting the device is reported
            // the same way as a failed start.
            Log.e(TAG, "start: failed", e)
            serverListener?.onError(SERVICE_ID, ERROR_START, 0)
        }
    }

    fun stop() {
        Log.i(TAG, "stop")
        sinkDevice?.stop()
        sinkDevice = null
        // onStop is reported even when no device was running.
        serverListener?.onStop(SERVICE_ID)
    }

    fun sendMessage(castInfo: CastInfo?, message: String) {
        mirrorChannel.sendMessage(castInfo, message)
    }

    private fun copyAssets() {
        val assets = application.assets
        val dir = application.filesDir
        assets.list("")?.forEach { name ->
            // Only top-level files are the app's: the platform's own assets come as folders
            // ("images") or, under Robolectric, as paths in them ("images/clock_font.png").
            if (!name.contains('/') && assets.list(name).isNullOrEmpty()) {
                // Every start copies again, and outputStream truncates, so an earlier copy is
                // overwritten.
                assets.open(name).use { input ->
                    File(dir, name).outputStream().use { input.copyTo(it) }
                }
            }
        }
    }

    companion object {
        private const val TAG = "SdkService"
        private const val SERVICE_ID = 1
        private const val ERROR_START = 1
    }
}
