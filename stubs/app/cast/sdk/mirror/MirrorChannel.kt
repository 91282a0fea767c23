// Stand-in for the cast SDK's mirror channel, which only a sender's screen-mirroring protocol can
// feed: loadMirror shows a plain placeholder in the container, and mirror volume and messages are
// only logged.
package app.cast.sdk.mirror

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.zaltatro.cast.common.api.multiple.IMultipleLoader
import com.zaltatro.cast.common.sink.CastInfo

class MirrorChannel : IMultipleLoader {

    override fun loadMirror(clientId: String?, context: Context?, container: FrameLayout?) {
        Log.i(TAG, "loadMirror: clientId = $clientId")
        val placeholder = TextView(context).apply {
            text = "Mirror: $clientId"
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
            setTextColor(Color.WHITE)
        }
        container?.addView(placeholder, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }

    fun setPlayerVolume(clientId: String?, volume: Float) {
        Log.i(TAG, "setPlayerVolume: clientId = $clientId, volume = $volume")
    }

    fun sendMessage(castInfo: CastInfo?, message: String?) {
        Log.i(TAG, "sendMessage: castInfo = $castInfo, message = $message")
    }

    companion object {
        private const val TAG = "MirrorChannel"
    }
}
