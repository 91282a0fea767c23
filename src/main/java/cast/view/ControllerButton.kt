/*
 * A TextView that init sets up as a focusable, clickable, centered button with a density-scaled
 * minimum width and side padding; its background and text color come from state lists. setChosen
 * drives the selected state those lists can react to. setIcons stores two drawable ids, and
 * updateIcon picks between them by focus whenever the icons or the focus change.
 */
package cast.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import com.cyvarel.cast.R

/**
 * The controller views' button: focusable and clickable text with an optional icon.
 * Focused it is white, chosen blue, otherwise grey.
 */
class ControllerButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    private var normalIcon = 0
    private var focusedIcon = 0

    init {
        isFocusable = true
        isClickable = true
        gravity = Gravity.CENTER
        // 72 dp is 144 px at density 2.0; the 12 dp padding below is then 24 px on each side.
        minWidth = (72 * resources.displayMetrics.density).toInt()
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, 0, pad, 0)
        setBackgroundResource(R.drawable.controller_button_bg)
        setTextColor(resources.getColorStateList(R.color.controller_button_text, null))
    }

    /** Marks this button as the current choice of its panel. */
    fun setChosen(chosen: Boolean) {
        isSelected = chosen
    }

    fun setTextContent(text: String) {
        this.text = text
    }

    /** Sets the icon shown while not focused and the one shown while focused. */
    fun setIcons(normal: Int, focused: Int) {
        normalIcon = normal
        focusedIcon = focused
        updateIcon()
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        updateIcon()
    }

    private fun updateIcon() {
        // An id of 0 means no drawable, so no icon shows until setIcons gives nonzero ids.
        setCompoundDrawablesWithIntrinsicBounds(if (isFocused) focusedIcon else normalIcon, 0, 0, 0)
    }
}
