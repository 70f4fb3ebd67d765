package cn.bralavo.yolescale

import android.widget.PopupWindow

class ExoPlayerActivityDismissListener(
    val activity: ExoPlayerActivity,
    val classId: Int
) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        // Every classId value, including unknown ones, restores the same 5000 ms controller
        // timeout when the popup is dismissed.
        when (classId) {
            0 -> activity.playerView.controllerShowTimeoutMs = 5000
            1 -> activity.playerView.controllerShowTimeoutMs = 5000
            2 -> activity.playerView.controllerShowTimeoutMs = 5000
            3 -> activity.playerView.controllerShowTimeoutMs = 5000
            4 -> activity.playerView.controllerShowTimeoutMs = 5000
            else -> activity.playerView.controllerShowTimeoutMs = 5000
        }
    }
}
