/*
 * A playback progress bar for D-pad control. The bar counts whole seconds while the callback
 * returns milliseconds, so values are divided or multiplied by 1000 at each boundary. While the
 * view is visible, updateProgress polls the callback and re-posts itself every 500 ms. Left or
 * right key-down enters seeking mode, which stops polling and auto-hide and enlarges the bar, then
 * moves the bar 10 s. Key-up delays the real seek by the long-press timeout, and each further
 * press restarts that delay, so held or repeated presses end in one onSeekTo. finishSeeking then
 * restores the bar and resumes polling.
 */
package cast.view.controller

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.widget.SeekBar
import com.cyvarel.cast.R
import cast.databinding.SeekBarBinding
import common.log.AppLog2
import jalnenix.control.PlayerState.PlayState

/**
 * 控制栏的 seek 面板，包括播放进度调节
 */
class SeekControls @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BaseControllerView(context, attrs) {

    /**
     * Inflated with attachToRoot set to true, so the layout's views are children of this view.
     */
    private val binding = SeekBarBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Guard flag that lets setSeekingUi skip work when the mode does not change.
     */
    private var seeking = false
    private var seekStepMs = 10 * 1000  // 方向键每按下一次，进度增加 10 秒（10000毫秒）
    /**
     * 总时长，单位毫秒 ms
     */
    private var mediaDuration = 0

    /**
     * Converts bar seconds back to milliseconds, e.g. progress 75 seeks to 75000, so any
     * sub-second part of the playback position is dropped.
     */
    private val seekRunnable = Runnable {
        controllerCallback?.onSeekTo(binding.seekBar.progress * 1000)
        finishSeeking()
    }
    private val progressRunnable = Runnable {
        updateProgress()
    }

    override fun hide() {
        super.hide()
        // The panel above the bar is collapsed along with the view, so a later show starts outside
        // seeking mode.
        binding.seekingPanel.visibility = GONE // 隐藏 seek bar 以上的面板
        visibility = GONE
    }

    /**
     * 显示控制面板
     */
    override fun show() {
        super.show()

        visibility = View.VISIBLE
        // The view takes focus itself so dispatchKeyEvent receives the D-pad keys.
        requestFocus()
        requestFocusFromTouch()
    }

    /**
     * 播放/暂停 按钮
     */
    private fun togglePlayPause() {
        // Only PLAYING and PAUSED_PLAYBACK toggle; any other state, or a missing callback, leaves
        // playback unchanged.
        when (controllerCallback?.getPlayState()) {
            PlayState.PLAYING -> {
                controllerCallback?.pause()
            }
            PlayState.PAUSED_PLAYBACK -> {
                controllerCallback?.play()
            }
            else -> {
                // do nothing.
            }
        }
    }

    override fun setMediaTitle(text: String?) {
        binding.titleText.apply {
            setText(text)
        }
    }

    /**
     * This reads the view's own visibility rather than the argument, and because updateProgress
     * re-posts itself, this is where the 500 ms loop starts and stops.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        if (this.visibility == View.VISIBLE) {
            updateProgress()
        } else {
            cancelProgressUpdates()
        }
        super.onVisibilityChanged(changedView, visibility)
    }

    /**
     * 方向键 -> 打开控制栏并聚焦
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Center and down consume the key only when they reveal the bar; left and right are always
        // consumed, on both key-down and key-up.
        var handled = false
        if (event != null) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        if (visibility != VISIBLE) {
                            show()

                            handled = true
                        }
                    }

                    // 方向键 -> 打开进度条
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (visibility != VISIBLE) {
                            show()

                            handled = true
                        }
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Visibility is set directly, so the focus requests and super.show() in
                        // show() are skipped.
                        visibility = VISIBLE
                        // Key repeats arrive as more key-down events, so holding the key moves the
                        // bar 10 s per repeat.
                        startSeeking()
                        seekBackward()
                        handled = true
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        visibility = VISIBLE
                        startSeeking()
                        seekForward()
                        handled = true
                    }
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        visibility = VISIBLE
                        // Every release restarts the delayed seek, so only the last position after
                        // the keys stop is sent.
                        scheduleSeek()
                        handled = true
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        visibility = VISIBLE
                        scheduleSeek()
                        handled = true
                    }

                    // Play or pause happens on key-up and is not marked handled, so the event also
                    // goes on to super.
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        // 播放暂停
                        togglePlayPause()
                    }

                    else -> {

                    }
                }
            }
        }
        return handled || super.dispatchKeyEvent(event)
    }

    private fun finishSeeking() {
        setSeekingUi(false)
        // Auto-hide is re-armed here after startSeeking cancelled it.
        scheduleAutoHide()

        updateProgress()
    }

    private fun startSeeking() {
        setSeekingUi(true)
        // Polling is stopped so the periodic update does not overwrite the position being chosen
        // with the keys.
        cancelProgressUpdates()

        cancelAutoHide()
    }

    /**
     * 初始化进度条
     */
    fun initSeekBar() {
        // Nothing is set up if no callback is attached yet, and mediaDuration then stays at its
        // previous value.
        controllerCallback?.let { callback ->
            mediaDuration = callback.getDuration()
            binding.seekBar.max = mediaDuration / 1000

            val currentPosition = callback.getCurrentPosition()
            binding.seekBar.progress = currentPosition / 1000

            // 设置拖动监听
            binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean,
                ) {
                    // Also runs for progress set in code, so key steps and clamping refresh the
                    // seeking panel's time labels.
                    binding.positionText.text = TimeFormatter.formatPosition(progress * 1000, mediaDuration)
                    binding.durationText.text = TimeFormatter.formatDuration(mediaDuration)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })

            // Fills the combined position and duration text that updateProgress keeps refreshing.
            binding.progressText.text = context.getString(
                R.string.divider,
                TimeFormatter.formatPosition(currentPosition, mediaDuration),
                TimeFormatter.formatDuration(mediaDuration)
            )
        }
    }

    private fun cancelProgressUpdates() {
        removeCallbacks(progressRunnable)
    }

    /**
     * seek 快退
     */
    private fun seekBackward() {
        // Example: progress 95 gives 95000 - 10000 = 85000 ms, and the clamp sets the bar to 85.
        val currentPosition = binding.seekBar.progress * 1000 // 当前进度 s 转成 ms
        val newPosition = currentPosition - seekStepMs

        setProgressClamped(newPosition)
    }

    /**
     * seek 快进
     */
    private fun seekForward() {
        val currentPosition = binding.seekBar.progress * 1000 // 当前进度 s 转成 ms
        val newPosition = currentPosition + seekStepMs

        setProgressClamped(newPosition)
    }

    /**
     * 定时更新播放进度，间隔 500 毫秒
     */
    private fun updateProgress() {
        controllerCallback?.let { callback ->
            val duration = callback.getDuration()
            // Resets the bar's max from a fresh duration but does not update mediaDuration, which
            // clamping keeps using.
            binding.seekBar.max = duration / 1000

            val currentPosition = callback.getCurrentPosition()
            binding.seekBar.progress = currentPosition / 1000

            binding.progressText.text = context.getString(
                R.string.divider,
                TimeFormatter.formatPosition(currentPosition, duration),
                TimeFormatter.formatDuration(duration)
            )
        }

        // 持续触发进度更新
        postDelayed(progressRunnable, 500)
    }

    /**
     * 某些情况需要调整 play/pause 按钮的 icon 状态
     */
    fun updatePlayIcon(state: PlayState) {
        // Any other state leaves the current icon unchanged.
        when (state) {
            PlayState.PAUSED_PLAYBACK -> {
                binding.playIcon.setImageResource(R.drawable.icon_playback_play)
            }

            PlayState.PLAYING -> {
                binding.playIcon.setImageResource(R.drawable.icon_playback_pause)
            }

            else -> {
            }
        }
    }

    private fun scheduleSeek() {
        // The pending seek is removed first so repeated releases do not queue several seeks.
        handler.removeCallbacks(seekRunnable)
        handler.postDelayed(
            seekRunnable,
            ViewConfiguration.getLongPressTimeout().toLong()
        )
    }

    /**
     * 定位某个播放进度
     */
    fun seekToPosition(position: Int) {
        // Only moves the bar and shows the view; no onSeekTo is issued here.
        setProgressClamped(position)
        show()
    }

    /**
     * Example: with mediaDuration 120000, a position of 125000 becomes 120000 and the bar is set
     * to 120; -3000 becomes 0.
     */
    private fun setProgressClamped(position: Int) {
        // seek 边界判断，不越界：0 -> 进度 -> 总时长
        var clampedPosition = position
        if (clampedPosition > mediaDuration) {
            clampedPosition = mediaDuration
        } else if (clampedPosition < 0) {
            clampedPosition = 0
        }

        binding.seekBar.progress = clampedPosition / 1000
    }

    private fun setSeekingUi(isSeeking: Boolean) {
        // Without this return, repeated key-downs would reapply the same layout and log each time.
        if (seeking == isSeeking) {
            return
        }

        seeking = isSeeking
        AppLog2.Logger2.log("TTControllerView", "updateSeekbarUi: isSeeking = $isSeeking")

        binding.seekingPanel.visibility = if (seeking) VISIBLE else GONE

        val params = binding.seekBar.layoutParams
        if (seeking) {
            // The bar is taller and shows a thumb while seeking, and it returns to a thin bar with
            // no thumb afterwards.
            params.height = resources.getDimension(R.dimen.dp_28).toInt()
            binding.seekBar.thumb = resources.getDrawable(R.drawable.shape_seekbar_thumb, null)
        } else {
            params.height = resources.getDimension(R.dimen.dp_6).toInt()
            binding.seekBar.thumb = null
        }
        // The height was changed on the existing layout params, so a new layout pass is requested
        // to apply it.
        binding.seekBar.requestLayout()
    }

}
