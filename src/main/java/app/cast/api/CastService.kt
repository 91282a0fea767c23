/*
 * startService begins the service with a name and device id and stopService ends it; each of the
 * four setters says where one kind of event goes.
 */
package app.cast.api

/**
 * A cast protocol service: started with the device's name and id, it reports its own state and
 * its sessions to the listeners set here.
 */
interface CastService {
    fun startService(name: String, deviceId: String)

    fun stopService()

    fun setSessionCallback(callback: ProtocolListener)

    fun setServerCallback(callback: ServiceListener)

    fun setMirrorCallback(callback: VideoSizeListener)

    fun setPlaybackCallback(callback: ReverseControlListener)
}
