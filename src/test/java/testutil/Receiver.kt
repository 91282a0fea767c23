/*
 * Test helpers that reach into the controller's private fields by reflection to get the
 * ByteCastManager and the SDK listeners it keeps. configure has to run before
 * JalneNixController.getInstance, because it clears the singleton and sets the properties that the
 * new controller is created with. castInfo builds the events those listeners take, and idleUntil
 * waits for work that other threads post to the main looper.
 */
package testutil

import android.os.Looper
import com.cyvarel.bytecast.ByteCastManager
import com.zaltatro.cast.common.api.IServerListener
import com.zaltatro.cast.common.api.multiple.IMultipleReverseControl
import com.zaltatro.cast.common.sink.CastInfo
import jalnenix.common.SingletonHolder
import jalnenix.control.JalneNixController
import java.net.ServerSocket
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The receiver's parts as the program joins them, for tests: the renderer on a free loopback
 * port, and the SDK's listeners that ByteCastManager hands to it, which the cast events a sender
 * causes reach.
 */
object Receiver {

    /** Points the renderer at a free loopback port and forgets the controller of an earlier test. */
    fun configure(): Int {
        // The ServerSocket is opened and closed at once. The port was free at that moment, but
        // nothing reserves it afterwards.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("cast.upnp.host", "127.0.0.1")
        System.setProperty("cast.upnp.port", "$port")
        // The field is read on SingletonHolder itself, because getDeclaredField only finds fields
        // declared by the given class.
        field(SingletonHolder::class.java, JalneNixController, "instance", null)
        return port
    }

    fun service(controller: JalneNixController) =
        (field(JalneNixController::class.java, controller, "castServices") as Map<*, *>)[1] as ByteCastManager

    fun serverListener(controller: JalneNixController) =
        field(ByteCastManager::class.java, service(controller), "serverListener") as IServerListener

    fun reverseControl(controller: JalneNixController) =
        field(ByteCastManager::class.java, service(controller), "reverseControl") as IMultipleReverseControl

    /** A cast event as the SDK reports it (100 start, 101 cast, 102 stop). */
    fun castInfo(infoType: Int, clientId: String, castType: Int = 1, mimeType: Int = 102, stopReason: Int = 1) =
        CastInfo().apply {
            this.infoType = infoType
            this.clientID = clientId
            this.castType = castType
            this.mimeType = mimeType
            this.url = "http://127.0.0.1:1/$clientId.mp4"
            this.mediaTitle = "Clip"
            this.stopInfo = CastInfo.StopInfo(stopReason, 0)
        }

    /** Runs the main looper until [done], letting the cast threads' calls arrive. */
    fun idleUntil(done: () -> Boolean) {
        // A 5 second deadline. Once it passes, check throws IllegalStateException("timed out").
        val end = System.nanoTime() + 5_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Each round runs 10 ms of main-looper tasks, then sleeps 10 ms so that posts from
            // other threads can arrive.
            Thread.sleep(10)
        }
    }

    /**
     * Unit is the default for value, marking "read only". That leaves null free to be written, as
     * configure does.
     */
    private fun field(type: Class<*>, owner: Any, name: String, value: Any? = Unit): Any? {
        val field = type.getDeclaredField(name).apply { isAccessible = true }
        if (value != Unit) field.set(owner, value)
        return field.get(owner)
    }
}
