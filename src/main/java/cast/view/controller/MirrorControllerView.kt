/*
 * Implements the controller overlay for mirror casting, with end-cast, mute and an aspect-ratio
 * sub-panel offering 1:1 and 16:9. State lives in muted and ratio. Each click updates that state
 * first, then repaints the buttons and reports through controllerCallback. Showing and hiding
 * reuse the base auto-hide timer, and hiding also collapses the ratio panel. A D-pad Down, Enter
 * or Center press only reveals a hidden overlay; every other key goes to the base dispatch.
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

import cast.databinding.MirrorControllerBinding
import cast.view.controller.BaseControllerView.AspectRatio
import common.log.AppLog2
import common.tracker.AnalyticsEvent
import common.tracker.ControlHub

/**
 * 镜像模式下的控制器视图
 *
 * @property binding UI视图影射集
 * @property muted 当前播放器的静音状态
 * @property ratio 当前的画面比例
 */
class MirrorControllerView : BaseControllerView {

    /**
     * Changed only by toggleMute, and starts unmuted.
     */
    private var muted: Boolean = false
    private val binding: MirrorControllerBinding
    /** 画面比例(Source／16:9／1:1)选项 */
    var ratio: AspectRatio = AspectRatio.RATIO_16_9
        /**
         * Only the two ratio button listeners set it, so it holds either RATIO_1_1 or RATIO_16_9.
         */
        private set

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        // attachToRoot true adds the inflated layout as children of this view.
        this.binding = MirrorControllerBinding.inflate(
                LayoutInflater.from(context),
                this,
                true /* attachToRoot */
        )

        // No callback can be set during construction, so the notifications from the next two calls
        // reach no one. They only paint the unmuted icon and the 16:9 selection.
        ratio = AspectRatio.RATIO_16_9
        switchMuteIcon()
        selectSourceRatio()

        binding.endCastButton.setOnClickListener { showEndCastDialog() }
        binding.muteButton.setOnClickListener { toggleMute() }
        binding.ratioButton.setOnClickListener { toggleRatioPanel() }
        // Both ratio listeners save the old value before overwriting ratio, so applyRatio can
        // report the pair. Clicking the ratio already chosen still reports and tracks it, for
        // example 16:9 to 16:9.
        binding.ratio11Button.setOnClickListener {
            AppLog2.debug("MirrorControllerView", "ratio 1-1 onClickListener: called, will do sendMessage to change ratio")
            val oldValue = ratio
            ratio = AspectRatio.RATIO_1_1
            applyRatio(oldValue, ratio)
        }
        binding.ratio169Button.setOnClickListener {
            AppLog2.debug("MirrorControllerView", "ratio 16-9 onClickListener: called, will do sendMessage to change ratio")
            val oldValue = ratio
            ratio = AspectRatio.RATIO_16_9
            applyRatio(oldValue, ratio)
        }
    }

    /**
     * mirror模式下不显示子面板隐藏全部
     */
    override fun hide() {
        // super.hide() is empty in the base class. Collapsing the sub-panel here makes the next
        // show() start with the panel closed.
        super.hide()
        binding.ratioPanel.visibility = View.GONE
        visibility = View.GONE
    }

    /**
     * mirror模式下默认显示
     */
    override fun show() {
        // super.show() restarts the 3-second auto-hide, so the overlay disappears unless keys keep
        // arriving.
        super.show()
        visibility = View.VISIBLE
        // Focus goes to the ratio button, so D-pad navigation starts there.
        binding.ratioButton.apply {
            requestFocus()
            requestFocusFromTouch()
        }
    }

    /**
     * 调整媒体的静音开／关状态
     */
    private fun toggleMute() {
        hideRatioPanel()
        muted = !muted
        switchMuteIcon()
    }

    /**
     * 隐藏画面比例子面板
     */
    private fun hideRatioPanel() {
        binding.ratioPanel.visibility = View.GONE
    }

    /**
     * 在控制器视图中选择来源的编码比率
     */
    private fun selectSourceRatio(){
        // The buttons mark 16:9 as chosen, while the callback is told RATIO_SOURCE with no
        // previous value.
        binding.ratio11Button.setChosen(false)
        binding.ratio169Button.setChosen(true)

        binding.ratioButton.setTextContent(context.getString(R.string.ratio_16_9))

        controllerCallback?.onRatioChanged(null, AspectRatio.RATIO_SOURCE)
    }
    /**
     * 确认结束当前的投屏
     *
     * @see hideRatioPanel
     */
    private fun showEndCastDialog() {
        hideRatioPanel()

        val builder = SimpleDialog(context)
        // The lifecycle owner is looked up from the view tree and is null if none is set above
        // this view.
        builder.setOwner(this.findViewTreeLifecycleOwner())
        builder.setMessage(resources.getString(R.string.whether_end_cast))
        builder.setNegativeButton(resources.getString(R.string.cancel)){
            dialog, _ ->
            dialog.dismiss()
            ControlHub.InternalTracker.getInstance(Any()).trackEndCastChoice(AnalyticsEvent.Cancel)
        }
        // End asks finishRequest to finish the cast before dismissing; with no request set, the
        // dialog only closes. Both buttons record the choice with the tracker.
        builder.setPositiveButton(resources.getString(R.string.end)) { dialog, _ ->
            finishRequest?.onFinishCast()
            dialog.dismiss()
            ControlHub.InternalTracker.getInstance(Any()).trackEndCastChoice(AnalyticsEvent.Agree)
        }

        builder.show()
        ControlHub.InternalTracker.getInstance(Any()).trackEndCastDialogShown()
    }

    /**
     * 切换画面比例面板
     */
    private fun toggleRatioPanel() {
        // A second press on the ratio button closes the open panel and leaves focus where it is.
        if (binding.ratioPanel.visibility == View.VISIBLE) {
            binding.ratioPanel.visibility = View.GONE
            return
        }
        binding.ratioPanel.visibility = View.VISIBLE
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
     * 当媒体静音调整时刷新静音图标
     */
    private fun switchMuteIcon() {
        if (muted) {
            binding.muteButton.setIcons(
                    R.drawable.icon_volume_mute_normal,
                    R.drawable.icon_volume_mute_focused
            )
        } else {
            binding.muteButton.setIcons(
                    R.drawable.icon_volume_normal,
                    R.drawable.icon_volume_focused
            )
        }
        // This view reports through onVolumeMuteChanged, not onMuteChanged.
        controllerCallback?.onVolumeMuteChanged(muted)

    }

    /**
     * 应用媒体画面的比例。包括用户界面中的表现与媒体设置。
     * @param oldValue 适用操作前原本的画面比例选项
     * @param newValue 当前画面比例选项
     */
    private fun applyRatio(oldValue: AspectRatio?, newValue: AspectRatio) {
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

        // The user's choice is reported through onRatioSelected.
        controllerCallback?.onRatioSelected(oldValue, newValue)
        // Tracking is skipped when oldValue is null. From 16:9, pressing 1:1 tracks the labels
        // "16:9" and "1:1".
        oldValue?.let {
            ControlHub.InternalTracker.getInstance(Any()).trackPhotoRatioChange(oldValue.label, newValue.label)
        }
    }

    /**
     * 控制面板中的Dpad键盘事件的分发处理
     * @param event Key按钮事件
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        var handled = false

        // Only key-down events can reveal the overlay; other actions go straight to the base
        // class.
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // While the overlay is hidden, the press is consumed after show(), so the key
                    // is not passed on to the children.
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
        // Unhandled events go to the base dispatch, where Back hides a visible overlay and other
        // keys restart the auto-hide.
        return if (!handled) super.dispatchKeyEvent(event) else true
    }

    /**
     * 设置媒体标题
     * @param title 标题字符串
     */
    override fun setMediaTitle(title: String?) {
        binding.titleText.apply {
            text = title
        }
    }

}
