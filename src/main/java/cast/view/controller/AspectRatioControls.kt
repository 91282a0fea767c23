/*
 * A TV-style control bar with a ratio picker and an end-cast button. The chosen ratio lives in
 * aspectRatio: each ratio button records the old value, stores the new one and calls
 * applyAspectRatio. That method marks one option as chosen, relabels ratioButton, notifies
 * controllerCallback and, when there was an earlier ratio, reports the change to analytics.
 * ratioButton opens or closes the option panel and moves focus to the current choice. The end
 * button asks for confirmation in a dialog, and only the positive button reaches finishRequest.
 */
package cast.view.controller

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.cyvarel.cast.R
import com.cyvarel.common.dialog.SimpleDialog
import cast.view.controller.BaseControllerView.AspectRatio
import cast.view.controller.BaseControllerView.AspectRatio.RATIO_16_9
import cast.view.controller.BaseControllerView.AspectRatio.RATIO_1_1
import cast.view.controller.BaseControllerView.AspectRatio.RATIO_SOURCE
import cast.databinding.AspectRatioBarBinding
import common.analytics.AnalyticsEvent
import common.analytics.ControlHub

/**
 * 比例面板，除设置比例以及结束投屏，无其它功能
 */
class AspectRatioControls @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BaseControllerView(context, attrs) {
    /**
     * Inflated with attachToRoot set to true, so the layout's views become children of this view.
     */
    private val binding = AspectRatioBarBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Nullable, but only ever assigned one of the three ratios; toggleRatioPanel still has an
     * empty branch for null.
     */
    private var aspectRatio: AspectRatio? = RATIO_SOURCE

    val ratio: AspectRatio?
        get() = aspectRatio

    init {
        aspectRatio = RATIO_SOURCE
        // Passing null as the old ratio marks the source option and notifies any
        // controllerCallback, but skips the analytics report guarded in applyAspectRatio.
        applyAspectRatio(null, RATIO_SOURCE)

        binding.endButton.setOnClickListener { onEndClick(it) }
        binding.ratioButton.setOnClickListener { onRatioClick(it) }
        binding.ratioSourceButton.setOnClickListener { onRatioSourceClick(it) }
        binding.ratio11Button.setOnClickListener { onRatio11Click(it) }
        binding.ratio169Button.setOnClickListener { onRatio169Click(it) }
    }

    override fun hide() {
        super.hide()
        // Hiding also collapses the option panel, so the next show starts with it closed.
        binding.ratioPanel.visibility = GONE // 隐藏比例面板
        visibility = GONE
    }

    /**
     * 显示控制面板
     */
    override fun show() {
        super.show()

        visibility = View.VISIBLE

        // 默认得焦点位置
        binding.ratioButton.requestFocus()
        // The touch variant also takes focus when the device is in touch mode, so D-pad navigation
        // starts on the ratio button.
        binding.ratioButton.requestFocusFromTouch()
    }

    private fun hideRatioPanel() {
        binding.ratioPanel.visibility = GONE
    }

    /**
     * 结束按钮
     */
    private fun onEndClick(v: View?) {
        showEndDialog()
    }

    private fun showEndDialog() {
        // The option panel is closed first so it is not left open behind the dialog.
        hideRatioPanel()
        SimpleDialog(context).apply {
            setOwner(this@AspectRatioControls.findViewTreeLifecycleOwner())
            setMessage(resources.getString(R.string.whether_end_cast))
            setNegativeButton(resources.getString(R.string.cancel), this@AspectRatioControls::onCancelClick)
            setPositiveButton(resources.getString(R.string.end), this@AspectRatioControls::onEndConfirmed)
            show()
        }

        // Reported each time the dialog is shown; the outcome is reported separately by
        // onCancelClick or onEndConfirmed.
        ControlHub.Analytics.of(Any()).reportEndDialogShown()
    }

    /**
     * 选择窗口比例按钮
     */
    private fun onRatioClick(v: View) {
        toggleRatioPanel()
    }

    /**
     * RatioSource
     */
    private fun onRatioSourceClick(v: View) {
        // The previous value is kept so applyAspectRatio can report the transition, e.g. source
        // then 1:1 reports the source label followed by the 1:1 label. Choosing the current ratio
        // again still notifies and reports, with equal old and new values.
        val oldRatio = this.aspectRatio
        this.aspectRatio = RATIO_SOURCE
        applyAspectRatio(oldRatio, RATIO_SOURCE)
    }

    /**
     * 1:1
     */
    private fun onRatio11Click(v: View) {
        val oldRatio = this.aspectRatio
        this.aspectRatio = RATIO_1_1
        applyAspectRatio(oldRatio, RATIO_1_1)
    }

    /**
     * 16:9
     */
    private fun onRatio169Click(v: View) {
        val oldRatio = this.aspectRatio
        this.aspectRatio = RATIO_16_9
        applyAspectRatio(oldRatio, RATIO_16_9)
    }

    /**
     * 取消结束投屏
     */
    private fun onCancelClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()

        ControlHub.Analytics.of(Any()).reportEndDialogResult(AnalyticsEvent.Cancel)
    }

    /**
     * 确认结束投屏
     */
    private fun onEndConfirmed(dialogInterface: DialogInterface, i: Int) {
        // The finish request runs before the dialog is dismissed; when finishRequest is null the
        // dialog still closes and Agree is still reported.
        finishRequest?.onFinishCast()
        dialogInterface.dismiss()

        ControlHub.Analytics.of(Any()).reportEndDialogResult(AnalyticsEvent.Agree)
    }

    /**
     * 方向键 -> 打开控制栏并聚焦
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Keys are consumed only when they reveal a hidden bar; while the bar is visible they fall
        // through to super so the focused child can handle them.
        var handled = false
        if (event?.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                // 方向键 -> 打开控制栏
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (visibility != VISIBLE) {
                        show()
                        handled = true
                    }
                }

                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    if (visibility != VISIBLE) {
                        show()
                        handled = true
                    }
                }
            }

        }
        // Returning true stops the key that opened the bar from also acting on a child.
        return handled || super.dispatchKeyEvent(event)
    }

    override fun setMediaTitle(text: String?) {
        binding.titleText.apply {
            setText(text)
        }
    }

    /**
     * Each branch sets exactly one option as chosen and puts its label on ratioButton, so the
     * three buttons and the label stay consistent.
     */
    private fun applyAspectRatio(
        oldRatio: AspectRatio?,
        newRatio: AspectRatio,
    ) {
        when (newRatio) {
            RATIO_SOURCE -> {
                binding.ratioSourceButton.setChosen(true)
                binding.ratio11Button.setChosen(false)
                binding.ratio169Button.setChosen(false)
                binding.ratioButton.setTextContent(context.getString(R.string.ratio_source))
            }

            RATIO_1_1 -> {
                binding.ratioSourceButton.setChosen(false)
                binding.ratio11Button.setChosen(true)
                binding.ratio169Button.setChosen(false)
                binding.ratioButton.setTextContent(context.getString(R.string.ratio_1_1))
            }

            RATIO_16_9 -> {
                binding.ratioSourceButton.setChosen(false)
                binding.ratio11Button.setChosen(false)
                binding.ratio169Button.setChosen(true)
                binding.ratioButton.setTextContent(context.getString(R.string.ratio_16_9))
            }
        }
        // The callback is notified on every call, including the first one from init with a null
        // old ratio.
        controllerCallback?.onRatioChanged(oldRatio, newRatio)

        // Skipped only on the initial setup, because every later call passes the value held before
        // the click.
        if (oldRatio != null) {
            ControlHub.Analytics.of(Any())
                .reportRatioChanged(oldRatio.label, newRatio.label)
        }
    }

    private fun toggleRatioPanel() {
        // The panel toggles by its current visibility, so two clicks on ratioButton open and then
        // close it.
        val isShow = binding.ratioPanel.visibility == VISIBLE
        if (isShow) {
            hideRatioPanel()
        } else {
            binding.ratioPanel.visibility = VISIBLE

            // Focus goes to the option matching the current ratio, so the D-pad starts from the
            // active choice.
            when (aspectRatio) {
                RATIO_SOURCE -> {
                    binding.ratioSourceButton.apply {
                        requestFocus()
                        requestFocusFromTouch()
                    }
                }

                RATIO_1_1 -> {
                    binding.ratio11Button.apply {
                        requestFocus()
                        requestFocusFromTouch()
                    }
                }

                RATIO_16_9 -> {
                    binding.ratio169Button.apply {
                        requestFocus()
                        requestFocusFromTouch()
                    }
                }

                else -> {}
            }
        }
    }

}
