/*
 * Implements the controller overlay for normal playback, with end-cast, mute, and two sub-panels:
 * picture quality (Standard or Smooth) and aspect ratio (1:1 or 16:9). The muted, quality and
 * ratio values are private state. Each click updates that state, then an apply or switch method
 * repaints the buttons and notifies controllerCallback. Opening either sub-panel closes the other,
 * and hide() closes both. Key handling and auto-hide work as in the mirror view.
 */
package cast.view.controller

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.findViewTreeLifecycleOwner

import com.cyvarel.cast.R
import com.cyvarel.common.dialog.SimpleDialog

import cast.databinding.PlayerControllerBinding
import cast.view.controller.BaseControllerView.AspectRatio
import cast.view.controller.BaseControllerView.QualityMode
import common.tracker.AnalyticsEvent
import common.tracker.ControlHub

/**
 * 播放模式下的控制器视图
 *
 * @property binding UI视图影射集
 */
class PlayerControllerView(context: Context, attrs: AttributeSet? = null)
    : BaseControllerView(context, attrs) {
    /**
     * 当前播放器的静音状态
     */
    private var muted: Boolean = false
    /**
     * Assigned in init before any repaint call, because every apply and switch method reads it.
     */
    private val binding: PlayerControllerBinding

    /** 画面质量(Standard／Smooth)的选项 */
    private var quality: QualityMode = QualityMode.Standard

    /** 画面比例(Source／1:1／16:9)的选项 */
    var ratio: AspectRatio = AspectRatio.RATIO_16_9
        /**
         * Only the two ratio listeners set it, so it holds either RATIO_1_1 or RATIO_16_9.
         */
        private set

    init {
        val inflater = LayoutInflater.from(context)
        binding = PlayerControllerBinding.inflate(inflater, this, true /* attachToRoot */)
        // These first calls pass a null old value, so applyRatio does not track them.
        // controllerCallback is still null, so nothing is notified yet. They only paint the
        // initial unmuted, Standard and 16:9 states.
        switchMuteIcon()
        applyQuality(null /* oldValue */, quality /* newValue */)
        applyRatio(null /* oldValue */, ratio /* newValue */)

        // 绑定控件点击事件
        binding.endCastButton.setOnClickListener { showEndCastDialog() }
        binding.ratioButton.setOnClickListener { toggleRatioPanel() }
        binding.qualityButton.setOnClickListener { toggleQualityPanel() }
        binding.muteButton.setOnClickListener { toggleMute() }
        // Each quality listener keeps the previous mode so applyQuality can report the pair, even
        // when the same mode is clicked again.
        binding.standardQualityButton.setOnClickListener {
            val oldValue = quality
            quality = QualityMode.Standard
            applyQuality(oldValue, quality)
        }
        binding.smoothQualityButton.setOnClickListener {
            val oldValue = quality
            quality = QualityMode.Smooth
            applyQuality(oldValue, quality)
        }
        binding.ratio11Button.setOnClickListener {
            val oldValue = ratio
            ratio = AspectRatio.RATIO_1_1
            applyRatio(oldValue, ratio)
        }
        binding.ratio169Button.setOnClickListener {
            val oldValue = ratio
            ratio = AspectRatio.RATIO_16_9
            applyRatio(oldValue, ratio)
        }
    }

    /**
     * 隐藏播放控制面板
     */
    override fun hide() {
        // Both sub-panels are collapsed, so a later show() starts with neither one open.
        super.hide()
        binding.ratioPanel.visibility = View.GONE
        binding.qualityPanel.visibility = View.GONE
        visibility = View.GONE
    }

    /**
     * 显示按钮。启动自动隐藏操作
     */
    override fun show() {
        super.show()

        visibility = View.VISIBLE
        // On show, focus goes to the mute button, while the mirror view focuses the ratio button.
        binding.muteButton.apply {
            requestFocus()
            requestFocusFromTouch()
        }
    }

    /**
     * 隐藏所有子面板
     */
    private fun hideSubPanels() {
        // Called before mute and end-cast so that no sub-panel stays open behind them.
        binding.qualityPanel.visibility = View.GONE
        binding.ratioPanel.visibility = View.GONE
    }

    /**
     * 确认结束当前的投屏
     *
     * @see hideSubPanels
     */
    private fun showEndCastDialog() {
        hideSubPanels()

        val builder = SimpleDialog(context)
        // The lifecycle owner comes from the view tree and is null if none is set above this view.
        builder.setOwner(this.findViewTreeLifecycleOwner())
        builder.setMessage(resources.getString(R.string.whether_end_cast))
        builder.setNegativeButton(resources.getString(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
            ControlHub.InternalTracker.getInstance(Any()).trackEndCastChoice(AnalyticsEvent.Cancel)
        }
        // End calls finishRequest, if one is set, before dismissing. Each button records its
        // choice with the tracker.
        builder.setPositiveButton(resources.getString(R.string.end)) { dialog, _ ->
            finishRequest?.onFinishCast()
            dialog.dismiss()
            ControlHub.InternalTracker.getInstance(Any()).trackEndCastChoice(AnalyticsEvent.Agree)
        }
        builder.show()
        // The shown event is tracked after builder.show() returns.
        ControlHub.InternalTracker.getInstance(Any()).trackEndCastDialogShown()
    }

    /**
     * 交替切换画质子面板
     */
    private fun toggleQualityPanel() {
        // Pressing the quality button again closes its panel.
        if (binding.qualityPanel.visibility == View.VISIBLE) {
            binding.qualityPanel.visibility = View.GONE
            return
        }
        binding.qualityPanel.visibility = View.VISIBLE
        // Closing the ratio panel keeps at most one sub-panel open at a time.
        binding.ratioPanel.visibility = View.GONE

        // Focus lands on the mode currently chosen. Both modes are covered, so the when needs no
        // else branch.
        when (quality) {
            QualityMode.Standard -> {
                binding.standardQualityButton.apply {
                    requestFocus()
                    requestFocusFromTouch()
                }
            }
            QualityMode.Smooth -> {
                binding.smoothQualityButton.apply {
                    requestFocus()
                    requestFocusFromTouch()
                }
            }
        }
    }

    /**
     * 切换画面比例面板
     */
    private fun toggleRatioPanel() {
        if (binding.ratioPanel.visibility == View.VISIBLE) {
            binding.ratioPanel.visibility = View.GONE
            return
        }
        // Mirrors toggleQualityPanel: the quality panel closes so that only one sub-panel is open.
        binding.qualityPanel.visibility = View.GONE
        binding.ratioPanel.visibility = View.VISIBLE
        //获得画面比例对象的焦点
        when (ratio) {
            AspectRatio.RATIO_1_1 -> {
                binding.ratio11Button.apply {
                    requestFocus()
                    requestFocusFromTouch()
                }
            }
            AspectRatio.RATIO_16_9 -> {
                binding.ratio169Button.apply {
                    requestFocus()
                    requestFocusFromTouch()
                }
            }
            else -> {}
        }
    }

    /**
     * 调整媒体的静音开／关状态
     */
    private fun toggleMute() {
        hideSubPanels()

        muted = !muted
        switchMuteIcon()
    }

    /**
     * 应用画面质量。包括用户界面中的表现与媒体设置
     */
    private fun applyQuality(oldValue: QualityMode?, newValue: QualityMode) {
        // Standard shows the quality_normal string and Smooth the quality_high string on the
        // quality button.
        when (newValue) {
            QualityMode.Standard -> {
                binding.standardQualityButton.setChosen(true)
                binding.smoothQualityButton.setChosen(false)

                binding.qualityButton.setTextContent(context.getString(R.string.quality_normal))
            }
            QualityMode.Smooth -> {
                binding.standardQualityButton.setChosen(false)
                binding.smoothQualityButton.setChosen(true)

                binding.qualityButton.setTextContent(context.getString(R.string.quality_high))
            }
        }

        // Called once with a null oldValue from init. Quality changes are not sent to the tracker.
        controllerCallback?.onQualityChanged(oldValue, newValue)
    }

    /**
     * 应用媒体画面的比例。包括用户界面中的表现与媒体设置。
     */
    private fun applyRatio(oldValue: AspectRatio?, newValue: AspectRatio) {
        // RATIO_SOURCE leaves the buttons unchanged, but the callback and tracking below still
        // run.
        when (newValue) {
            AspectRatio.RATIO_1_1 -> {
                binding.ratio11Button.setChosen(true)
                binding.ratio169Button.setChosen(false)

                binding.ratioButton.setTextContent(context.getString(R.string.ratio_1_1))
            }
            AspectRatio.RATIO_16_9 -> {
                binding.ratio11Button.setChosen(false)
                binding.ratio169Button.setChosen(true)

                binding.ratioButton.setTextContent(context.getString(R.string.ratio_16_9))
            }
            else -> {}
        }

        // Every ratio application is reported through onRatioChanged. Tracking runs only with a
        // non-null oldValue, so the initial 16:9 from init is not tracked.
        controllerCallback?.onRatioChanged(oldValue, newValue)
        oldValue?.let {
            ControlHub.InternalTracker.getInstance(Any()).trackPhotoRatioChange(oldValue.label, newValue.label)
        }
    }

    /**
     * 当媒体静音调整时刷新静音图标
     */
    private fun switchMuteIcon() {
        if (muted) {
            binding.muteButton.setIcons(
                R.drawable.icon_volume_mute_normal,
                R.drawable.icon_volume_mute_focused,
            )
        } else {
            binding.muteButton.setIcons(
                R.drawable.icon_volume_normal,
                R.drawable.icon_volume_focused,
            )
        }
        // This view reports through onMuteChanged, not onVolumeMuteChanged.
        controllerCallback?.onMuteChanged(muted)
    }

    /**
     * Key事件的分发处理
     *
     * @see KeyEvent.ACTION_DOWN
     * @return `true` 如果按键事件被处理过
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        var handled = false

        // Down, Enter or Center on a hidden overlay only shows it and consumes the key. Everything
        // else goes to the base dispatch.
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (visibility != View.VISIBLE) {
                        show()
                        handled = true
                    }
                }
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                    if (visibility != View.VISIBLE) {
                        show()
                        handled = true
                    }
                }
            }
        }
        return if (!handled) super.dispatchKeyEvent(event) else true
    }

    /**
     * Sets the title text exactly as given, including null.
     */
    override fun setMediaTitle(title: String?) {
        binding.titleText.apply {
            text = title
        }
    }
}
