/*
 * Defines what a controller view reports to its host and asks of it. The player view calls
 * onMuteChanged, onQualityChanged and onRatioChanged. The mirror view calls onVolumeMuteChanged,
 * onRatioSelected and onRatioChanged. A null old value marks an initial application, not a user
 * change.
 */
package cast.view.controller

import cast.view.controller.BaseControllerView.AspectRatio
import cast.view.controller.BaseControllerView.QualityMode
import jalnenix.control.PlayerState

interface ControllerCallback {
    /** 当前播放状态 */
    fun getPlayState(): PlayerState.PlayState
    /** 当前播放位置 */
    fun getCurrentPosition(): Int
    /** 媒体总时长 */
    fun getDuration(): Int

    /** 开始播放 */
    fun play()
    /** 暂停播放 */
    fun pause()
    /** 静音开关变化的不连续回调 */
    fun onMuteChanged(muted: Boolean)
    /** Mirror模式下，处理静音按钮状态的回调 */
    fun onVolumeMuteChanged(muted: Boolean)
    /** 拖动进度条到指定位置 */
    fun onSeekTo(position: Int)
    /** 画面质量变化的不连续回调 */
    fun onQualityChanged(oldValue: QualityMode?, newValue: QualityMode)
    /** 在mirror模式下，选择画面比例时触发*/
    fun onRatioSelected(oldValue: AspectRatio?, newValue: AspectRatio)
    /** 画面比例变化的不连续回调 */
    fun onRatioChanged(oldValue: AspectRatio?, newValue: AspectRatio)
}
