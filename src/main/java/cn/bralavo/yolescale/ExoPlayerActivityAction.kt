/*
 * Implements a no-argument callback whose behaviour is picked by classId, so one class can act as
 * several callbacks bound to an ExoPlayerActivity. Id 0 pauses the activity's player if it exists
 * and is not idle. Id 1 toggles either the screenL overlay or the player controller, depending on
 * isScreenOff. Any other id builds a new ExoPlayerManager for the activity and returns it.
 */
package cn.bralavo.yolescale

import android.view.View

import androidx.media3.common.Player

import cn.bralavo.yolescale.video.ExoPlayerManager

import com.elvishew.xlog.XLog

class ExoPlayerActivityAction(@JvmField val activity: ExoPlayerActivity, @JvmField val classId: Int) :
Function0<Any> {
    override fun invoke(): Any {
        when (classId) {
            0 -> {
                // The player may not have been created yet
                val player = try {
                    activity.player
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
                // An idle player is left alone, and an IllegalStateException from pause is logged
                // rather than thrown, so this branch always returns Unit.
                if (player != null && player.getPlaybackState() != Player.STATE_IDLE) {
                    try {
                        activity.player.pause()
                    } catch (e: IllegalStateException) {
                        XLog.tag("ExoPlayerView").e("Failed to pause ExoPlayer: " + e.message)
                    }
                }

                return Unit
            }
            1 -> {
                // While the screen is marked off, a tap shows or hides screenL instead of the
                // controller.
                if (activity.isScreenOff) {
                    if (activity.screenL.getVisibility() == View.VISIBLE) {
                        activity.screenL.setVisibility(View.GONE)
                    } else {
                        activity.screenL.setVisibility(View.VISIBLE)
                    }
                } else {
                    if (activity.playerView.isControllerFullyVisible()) {
                        activity.playerView.hideController()
                    } else {
                        activity.playerView.showController()
                    }
                }
                return Unit
            }
            else -> {
                return ExoPlayerManager(activity)
            }
        }
    }
}
