/*
 * Restores the player controller's auto-hide timeout when a popup closes.
 */
package cn.bralavo.yolescale

import android.widget.PopupWindow
import androidx.media3.ui.PlayerControlView

/**
 * classId only tells the popups apart: 0 autoplay list, 1 resolution, 2 audio, 3 subtitles, 4
 * speed, 5 more menu.
 */
class ExoPlayerActivityDismissListener(
    val activity: ExoPlayerActivity,
    val classId: Int
) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        // Every classId value, including unknown ones, restores the same default controller
        // timeout when the popup is dismissed.
        when (classId) {
            0 -> activity.playerView.controllerShowTimeoutMs = PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS
            1 -> activity.playerView.controllerShowTimeoutMs = PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS
            2 -> activity.playerView.controllerShowTimeoutMs = PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS
            3 -> activity.playerView.controllerShowTimeoutMs = PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS
            4 -> activity.playerView.controllerShowTimeoutMs = PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS
            else -> activity.playerView.controllerShowTimeoutMs = PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS
        }
    }
}
