/*
 * Provides the shared base for the cast controller overlays. It is a ConstraintLayout that holds
 * the callback and finish-cast handle set by its owner, and it runs one delayed hide task. show()
 * and any key other than Back restart a 3-second countdown that ends in hide(), which subclasses
 * override to collapse the view. Back while the view is visible hides it at once and consumes the
 * key.
 */
package cast.view.controller

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

open class BaseControllerView(context: Context, attrs: AttributeSet?) : ConstraintLayout(
        context,
        attrs,
)
{

    /** 控制器界面回调 */
    internal var controllerCallback: ControllerCallback? = null

    /** 稍后会话自动隐藏的可执行代码段 */
    private val hideRunnable: Runnable = Runnable { hide() }

    /** 结束投屏的请求句柄 */
    internal var finishRequest: FinishCastRequest? = null

    /** 画面比例（[RATIO_SOURCE]／[RATIO_16_9]／[RATIO_1_1]） */
    enum class AspectRatio(val label: String) {
        RATIO_SOURCE(label = "source"),
        RATIO_1_1(label = "1:1"),
        RATIO_16_9(label = "16:9"),
        ;
    }

    /** 视频的画面质量（Standard／Smooth） */
    enum class QualityMode(val label: String) {
        Standard(label = "standard"),
        Smooth(label = "smooth"),
        ;
    }

    /** 隐藏控制器视图 */
    open fun hide() {}

    /** 控制器视图是否正在显示 */
    open fun isShowing() = visibility == View.VISIBLE

    /** 取消稍后的自动隐藏过程 */
    open fun cancelAutoHide() {
        // View.getHandler() is null while the view is detached from a window, so this method and
        // the other scheduling methods expect an attached view.
        handler.removeCallbacks(hideRunnable)
    }

    /** 重启自动隐藏过程 */
    fun restartAutoHide() {
        // Removing first keeps at most one hide pending, so each call moves the deadline to 3000
        // ms from now.
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, 3000L /* delayMillis */)
    }

    open fun show() {
        restartAutoHide()
    }

    /** 稍后执行的自动隐藏代码 */
    open fun scheduleAutoHide() {
        //取用handler消息，并设置延时3秒执行hideRunnable
        handler.postDelayed(hideRunnable, 3000L /* delayMillis */)
    }

    /*
     * View 相关的接口函数
     * ***************
     */

    /**
     * 传递当前按键事件到目标
     *
     * @param event 目标事件
     * @return `true` 如果事件被处理过
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Back is consumed only while the overlay is visible; when the overlay is hidden, Back
        // falls through to normal dispatch for the owner to handle.
        if (event?.keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            hide()
            return true
        }
        restartAutoHide()
        return super.dispatchKeyEvent(event)
    }

    /*
     * 公开操作接口
     * ***
     */

    /** 设定控制器界面回调 */
    open fun setControllerCallback(callback: ControllerCallback) {
        controllerCallback = callback
    }

    /** 设定可选的投屏结束请求句柄 */
    open fun setOnFinishCastRequest(request: FinishCastRequest?) {
        this.finishRequest = request
    }

    /** 给定播放中的媒体名称 */
    open fun setMediaTitle(title: String?) {
    }

    interface FinishCastRequest {
        /** 结束当前投屏 */
        fun onFinishCast()
    }
}
