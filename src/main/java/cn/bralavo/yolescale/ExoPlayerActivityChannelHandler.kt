/*
 * Routes Flutter MethodChannel calls to an ExoPlayerActivity, with classId choosing which handler
 * this instance acts as. It unpacks the untyped call and result, then reads or changes the
 * activity's shared state: the player, its manger, the speed and seek position, and the
 * videoServiceInfo fields. Id 0 swaps the video source URL while keeping position and speed. Ids 1
 * and 2 report the session id and progress. Id 3 starts or restarts playback and rebuilds the
 * popups. Id 4 takes in server status and may warn about slow transcoding. Any other id closes the
 * activity.
 */
package cn.bralavo.yolescale

import android.widget.Toast

import com.elvishew.xlog.XLog

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ExoPlayerActivityChannelHandler(@JvmField val activity: ExoPlayerActivity, @JvmField val classId: Int) :
Function2<Any?, Any?, Unit> {
    override fun invoke(callArg: Any?, resultArg: Any?) {
        // These casts throw ClassCastException unless the channel passes a MethodCall and a
        // MethodChannel.Result.
        val call = callArg as MethodCall
        val result = resultArg as MethodChannel.Result
        when (classId) {
            0 -> {
                try {
                    // Replacement runs only when isReplacePlayer is set. Otherwise nothing
                    // changes, and the call still answers notImplemented.
                    if (activity.player != null && activity.isReplacePlayer) {
                        val arguments = call.arguments as HashMap<*, *>?
                        XLog.tag("replaceVideoPort").i("replaceVideoPort " + (arguments?.get("apiUrl") as String?))
                        // A missing or null apiUrl is stored as an empty string.
                        activity.videoUrlEntity.selectedVideoPlay.apiUrl = (arguments?.get("apiUrl") as String?) ?: ""
                        // Position and speed are read from the old player before selectedPlayerUrl
                        // replaces it, so the new player resumes at the same point and rate. For
                        // example, a progress of 42000 and a speed of 1.5 are both reapplied to
                        // manger.exoPlayer.
                        activity.seekSecond = activity.manger.getVideoProgress()
                        activity.speed = activity.player.getPlaybackParameters().speed
                        // Clearing isErrorToast and continuousLowCount lets branch 4 warn again
                        // for the new source.
                        activity.isErrorToast = false
                        activity.continuousLowCount = 0
                        // Both paths rebind the player the same way. They differ only in the extra
                        // false passed to selectedPlayerUrl when the player is paused.
                        if (activity.player.isPlaying()) {
                            activity.manger.selectedPlayerUrl(true)
                            // manger.exoPlayer is read after selectedPlayerUrl, and the view is
                            // pointed at that instance so it renders it.
                            activity.player = activity.manger.exoPlayer
                            activity.playerView.setPlayer(activity.player)
                            activity.player.setPlaybackSpeed(activity.speed)
                            activity.player.seekTo(activity.seekSecond)
                        } else {
                            activity.manger.selectedPlayerUrl(true, false)
                            activity.player = activity.manger.exoPlayer
                            activity.playerView.setPlayer(activity.player)
                            activity.player.setPlaybackSpeed(activity.speed)
                            activity.player.seekTo(activity.seekSecond)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception reports an error with code replaceVideoPort. The early return
                    // keeps the result from being answered a second time.
                    XLog.tag("replaceVideoPort").e("replaceVideoPort failed: ${e.message}")
                    result.error("replaceVideoPort", e.message, null)
                    return
                }
                // Every other outcome of this branch answers with notImplemented, including a
                // successful replacement.
                result.notImplemented()
            }
            1 -> {
                // The session id is returned only while playing. A paused or stopped player
                // answers notImplemented.
                if (activity.player.isPlaying()) {
                    result.success(activity.playSessionId)
                } else {
                    result.notImplemented()
                }
            }
            2 -> {
                result.success(activity.manger.getVideoProgress())
            }
            3 -> {
                val arguments = call.arguments
                // isWaitInit marks the first call, which plays with false. Later calls first
                // rebind manger.exoPlayer, reapply the speed and refresh tracks, then play with
                // true. Arguments that are not a map are passed as null.
                if (activity.isWaitInit) {
                    activity.isWaitInit = false
                    activity.onPlayVideo(arguments as? Map<String, Any?>, false)
                    activity.initTitle()
                    activity.initPopWindow()
                    activity.initAudioAndCcPopWindow()
                } else {
                    activity.player = activity.manger.exoPlayer
                    activity.playerView.setPlayer(activity.player)
                    activity.player.setPlaybackSpeed(activity.speed)
                    activity.visTrackAndCc()
                    activity.onPlayVideo(arguments as? Map<String, Any?>, true)
                    activity.initTitle()
                    activity.initPopWindow()
                    activity.initAudioAndCcPopWindow()
                }
                result.success(null)
            }
            4 -> {
                val arguments = call.arguments as? Map<*, *>
                // Reports for another session are dropped, but the call is still answered with
                // success.
                if (arguments != null && ExoPlayerActivity.toEmptyStr(arguments.get("session") as? String).equals(activity.manger.videoUrlEntity.selectedVideoPlay.sessionId)) {
                    // Each field is read with a safe cast, so a non-string value reaches
                    // toEmptyStr as null instead of throwing.
                    activity.videoServiceInfo.cpu_usage = ExoPlayerActivity.toEmptyStr(arguments.get("cpu_usage") as? String)
                    activity.videoServiceInfo.disk_read_speed = ExoPlayerActivity.toEmptyStr(arguments.get("disk_read_speed") as? String)
                    activity.videoServiceInfo.disk_write_speed = ExoPlayerActivity.toEmptyStr(arguments.get("disk_write_speed") as? String)
                    activity.videoServiceInfo.info = ExoPlayerActivity.toEmptyStr(arguments.get("info") as? String)
                    activity.videoServiceInfo.mem_usage = ExoPlayerActivity.toEmptyStr(arguments.get("mem_usage") as? String)
                    activity.videoServiceInfo.gpu_render_usage = ExoPlayerActivity.toEmptyStr(arguments.get("gpu_render_usage") as? String)
                    activity.videoServiceInfo.gpu_video_usage = ExoPlayerActivity.toEmptyStr(arguments.get("gpu_video_usage") as? String)
                    activity.videoServiceInfo.mode = ExoPlayerActivity.toEmptyStr(arguments.get("mode") as? String)
                    activity.videoServiceInfo.reason = ExoPlayerActivity.toEmptyStr(arguments.get("reason") as? String)
                    activity.videoServiceInfo.scale = ExoPlayerActivity.toEmptyStr(arguments.get("scale") as? String)
                    activity.videoServiceInfo.session = ExoPlayerActivity.toEmptyStr(arguments.get("session") as? String)
                    activity.videoServiceInfo.speed_frame_create = ExoPlayerActivity.toEmptyStr(arguments.get("speed_frame_create") as? String)
                    activity.videoServiceInfo.speed_generate = ExoPlayerActivity.toEmptyStr(arguments.get("speed_generate") as? String)
                    activity.videoServiceInfo.status = ExoPlayerActivity.toEmptyStr(arguments.get("status") as? String)
                    activity.videoServiceInfo.video_option = ExoPlayerActivity.toEmptyStr(arguments.get("video_option") as? String)
                    // The info popup is rebuilt after every field is set, so its adapter shows the
                    // new values.
                    activity.initVideoPlayInfoPopWindow()
                    activity.exoPlayerInfoPopWindow.initAdapter()

                    // Once isErrorToast is set, no checks run until branch 0 clears it. An "error"
                    // status sets the flag without showing a toast.
                    if (!activity.isErrorToast) {
                        if (activity.videoServiceInfo.status == "error") {
                            activity.isErrorToast = true
                        } else {
                            // An unparsable speed_generate leaves the counter unchanged. Two
                            // reports in a row below 1.0 trigger the toast. For example, 0.8 then
                            // 0.9 gives a count of 1 then 2, while 0.8, 1.2, 0.9 resets the count
                            // to 0 and ends at 1.
                            val speedGenerate = activity.videoServiceInfo.speed_generate.toFloatOrNull()
                            if (speedGenerate != null) {
                                if (speedGenerate < 1.0f) {
                                    activity.continuousLowCount += 1
                                } else {
                                    activity.continuousLowCount = 0
                                }
                                if (activity.continuousLowCount >= 2) {
                                    Toast.makeText(activity, "主机转码性能不足，推荐降低画质以获得流畅播放体验", Toast.LENGTH_LONG).show()
                                    // After warning, the counter resets and isErrorToast blocks
                                    // further toasts until the source is replaced.
                                    activity.continuousLowCount = 0
                                    activity.isErrorToast = true
                                }
                            }
                            val cpuUsageValue = activity.videoServiceInfo.cpu_usage.replace("%", "").toFloatOrNull()
                            val memoryUsageMb = activity.videoServiceInfo.mem_usage.replace("MB", "").toFloatOrNull()
                        }
                    }
                }
                result.success(null)
            }
            else -> {
                // An unknown id closes the activity and answers notImplemented.
                activity.finish()
                result.notImplemented()
            }
        }
    }
}
