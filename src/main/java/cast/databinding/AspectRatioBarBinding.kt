/*
 * Looks up the aspect ratio bar's end, ratio and ratio choice buttons, the ratio panel and the
 * title once, when the binding is built, so the controller view reaches them as typed fields. The
 * fields resolve in declaration order, and a missing id throws NullPointerException through !!.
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
 * The views of layout aspect_ratio_bar, bound by hand (Maven has no view binding generator).
 */
class AspectRatioBarBinding private constructor(root: View) {
    val endButton: ControllerButton = root.findViewById<ControllerButton>(R.id.end_button)!!
    val ratioButton: ControllerButton = root.findViewById<ControllerButton>(R.id.ratio_button)!!
    val ratioSourceButton: ControllerButton = root.findViewById<ControllerButton>(R.id.ratio_source_button)!!
    val ratio11Button: ControllerButton = root.findViewById<ControllerButton>(R.id.ratio_1_1_button)!!
    val ratio169Button: ControllerButton = root.findViewById<ControllerButton>(R.id.ratio_16_9_button)!!
    val ratioPanel: LinearLayout = root.findViewById<LinearLayout>(R.id.ratio_panel)!!
    val titleText: TextView = root.findViewById<TextView>(R.id.title_text)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): AspectRatioBarBinding {
            // Passing false keeps inflate from attaching, while the root still takes its layout
            // params from parent.
            val root = inflater.inflate(R.layout.aspect_ratio_bar, parent, false)
            if (attachToRoot) {
                // A null parent with attachToRoot true adds nothing.
                parent?.addView(root)
            }
            return AspectRatioBarBinding(root)
        }
    }
}
