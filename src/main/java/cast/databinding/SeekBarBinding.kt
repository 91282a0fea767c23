/*
 * Looks up the seek bar layout's slider, seeking panel, title, position, duration and progress
 * texts, and play icon once, when the binding is built. The fields resolve in declaration order,
 * and a missing id throws NullPointerException through !!.
 */
package cast.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.cyvarel.cast.R

/**
 * The views of layout seek_bar, bound by hand (Maven has no view binding generator).
 */
class SeekBarBinding private constructor(root: View) {
    val seekBar: SeekBar = root.findViewById<SeekBar>(R.id.seek_bar)!!
    val seekingPanel: LinearLayout = root.findViewById<LinearLayout>(R.id.seeking_panel)!!
    val titleText: TextView = root.findViewById<TextView>(R.id.title_text)!!
    val positionText: TextView = root.findViewById<TextView>(R.id.position_text)!!
    val durationText: TextView = root.findViewById<TextView>(R.id.duration_text)!!
    val progressText: TextView = root.findViewById<TextView>(R.id.progress_text)!!
    val playIcon: ImageView = root.findViewById<ImageView>(R.id.play_icon)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): SeekBarBinding {
            // Passing false keeps inflate from attaching, while the root still takes its layout
            // params from parent.
            val root = inflater.inflate(R.layout.seek_bar, parent, false)
            if (attachToRoot) {
                // A null parent with attachToRoot true adds nothing.
                parent?.addView(root)
            }
            return SeekBarBinding(root)
        }
    }
}
