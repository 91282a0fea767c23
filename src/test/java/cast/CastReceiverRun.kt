/*
 * This file is the process's long-running entry point, and it shares its launch helper with
 * CastActivityTest. run streams the log to stdout and gives every URL ten minutes of media. It
 * then keeps the main looper and the wall clock in step until the configured time has passed.
 * launch builds the activity and fires surfaceCreated by hand, because Robolectric never creates a
 * window surface of its own.
 */
package cast

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.cyvarel.cast.R
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The program's start under Robolectric, its Android host here: launches CastActivity, which
 * serves DLNA on the port that cast.upnp.port gives, for cast.run.seconds (default 600) with the
 * app's log on the console. README's start command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class CastReceiverRun {

    @Test
    fun run() {
        // Prints every log call to the console.
        ShadowLog.stream = System.out
        // Robolectric plays no real media: every url plays for ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600000, 0) }
        val activity = launch()
        // The property is read in seconds; a value that is not numeric fails toLong with
        // NumberFormatException before the loop starts.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(System.getProperty("cast.run.seconds", "600").toLong())
        // Each pass runs 50 ms of looper time and then sleeps 50 ms of real time, so posted tasks
        // fall due roughly at wall-clock pace while server threads run alongside.
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        activity.pause().stop().destroy()
    }

    companion object {
        /** Launches CastActivity and, as Android does once the window shows, creates its surface. */
        fun launch(): ActivityController<CastActivity> {
            val activity = Robolectric.buildActivity(CastActivity::class.java).setup()
            val surface = Surface(SurfaceTexture(0))
            // A dynamic proxy serves as the SurfaceHolder: getSurface returns the surface above,
            // and every other method returns null.
            val holder = Proxy.newProxyInstance(
                SurfaceHolder::class.java.classLoader, arrayOf(SurfaceHolder::class.java)
            ) { _, method, _ -> if (method.name == "getSurface") surface else null } as SurfaceHolder
            val view = activity.get().findViewById<SurfaceView>(R.id.video_surface)!!
            // This must run after setup, once the activity has registered its callbacks on the
            // view's fake holder.
            shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
            return activity
        }
    }
}
