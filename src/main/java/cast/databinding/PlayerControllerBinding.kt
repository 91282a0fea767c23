/*
 * Looks up the player controller's views once, when the binding is built: the end, mute, quality
 * and ratio buttons, two panels of choices (quality with standard and smooth, ratio with 1:1 and
 * 16:9), and the title. The fields resolve in declaration order, and a missing id throws
 * NullPointerException through !!, so the binding fails at construction rather than at first use.
 */
package cast.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cast.view.ControllerButton
import com.cyvarel.cast.R

/**
 * The views of layout player_controller, bound by hand (Maven has no view binding generator).
 */
class PlayerControllerBinding private constructor(root: View) {
    val endCastButton: ControllerButton = root.findViewById<ControllerButton>(R.id.end_cast_button)!!
    val muteButton: ControllerButton = root.findViewById<ControllerButton>(R.id.mute_button)!!
    val qualityButton: ControllerButton = root.findViewById<ControllerButton>(R.id.quality_button)!!
    val ratioButton: ControllerButton = root.findViewById<ControllerButton>(R.id.ratio_button)!!
    val standardQualityButton: ControllerButton = root.findViewById<ControllerButton>(R.id.standard_quality_button)!!
    val smoothQualityButton: ControllerButton = root.findViewById<ControllerButton>(R.id.smooth_quality_button)!!
    val ratio11Button: ControllerButton = root.findViewById<ControllerButton>(R.id.ratio_1_1_button)!!
    val ratio169Button: ControllerButton = root.findViewById<ControllerButton>(R.id.ratio_16_9_button)!!
    val qualityPanel: LinearLayout = root.findViewById<LinearLayout>(R.id.quality_panel)!!
    val ratioPanel: LinearLayout = root.findViewById<LinearLayout>(R.id.ratio_panel)!!
    val titleText: TextView = root.findViewById<TextView>(R.id.title_text)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): PlayerControllerBinding {
            // Passing false keeps inflate from attaching, while the root still takes its layout
            // params from parent.
            val root = inflater.inflate(R.layout.player_controller, parent, false)
            if (attachToRoot) {
                // Attaching happens here, and only when asked; a null parent with attachToRoot
                // true adds nothing.
                parent?.addView(root)
            }
            return PlayerControllerBinding(root)
        }
    }
}
