/*
 * Turns values sent by the player's UI pieces and its manager into changes on ExoPlayerActivity,
 * with one integer id picking the handler. The id is fixed when an instance is built, so each
 * instance only ever runs one branch: moving to another item, resolution, stalls, seeking,
 * long-press speed, resize mode, the proxy screen, audio or subtitles. Branches that rebuild
 * playback follow one order: save position and speed, clear the stall counters, ask the manager
 * for a new URL, point activity.player and playerView at manger.exoPlayer, then restore speed and
 * position. Branches that change the item instead save progress in uuidSecondNativeMap, reset the
 * player and send the new uuid over MethodChannelManager.channel.
 */
package cn.bralavo.yolescale

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.widget.FrameLayout
import androidx.media3.ui.AspectRatioFrameLayout
import cn.bralavo.yolescale.p2pnetwork.NetworkCheckerUtil
import cn.bralavo.yolescale.utils.MethodChannelManager
import cn.bralavo.yolescale.video.AudioInformation
import cn.bralavo.yolescale.video.BlurUuidEntity
import com.elvishew.xlog.XLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/*
* 所有变量回调方法
*/
class ExoPlayerActivityCallback(
    private val activity: ExoPlayerActivity,
    private val classId: Int,
) : Function1<Any?, Unit> {
    /**
     * value is cast to a different type in each branch. A value of the wrong type throws
     * ClassCastException. Any classId outside 0–13 lands in the subtitle branch.
     */
    override fun invoke(value: Any?) {
        // Because classId is a val, a given instance only ever runs the one branch it was built
        // with, and value only means what that branch expects.
        when (classId) {
            0 -> { //连播列表下一个
                // Auto-advance only runs while auto-play is on. It also turns off screen-off mode,
                // so the screen-off layer is hidden for the next item.
                if (activity.isAutoBroadcasting) {
                    activity.isScreenOff = false
                    activity.screenL.visibility = View.GONE
                    activity.controller.isScreenOff = activity.isScreenOff
                    val uuidList = activity.uuidWindow.uuidList //列表
                    val uuidAdapter = activity.uuidWindow.uuidAdapter
                    // The selected row's trackIndex is used as a position in uuidList, so the
                    // adapter rows and uuidList must share one order. If no row is selected,
                    // nowInfo is null and nothing happens.
                    if (uuidAdapter.tracks.isNotEmpty()) {
                        //当前连播列表 获取判断选中对象
                        val nowInfo = uuidAdapter.tracks.firstOrNull { it.isSelected }
                        nowInfo?.trackIndex?.let {
                            // This stops at the end of the list. For example, with three items and
                            // index 2 selected, 3 < 3 is false, so the last item does not advance.
                            if (it + 1 < uuidList.size) {
                                val nextInfo = uuidList[it+1]
                                // Only the first url entry is used as the next uuid. An empty or
                                // null url list gives an empty string.
                                val nextUuid = nextInfo.url?.firstOrNull() ?: ""
                                nowInfo.isSelected = false
                                uuidAdapter.tracks[it+1].isSelected = true
                                // Both the old row and the new row are refreshed, so only the
                                // moved selection is redrawn.
                                uuidAdapter.notifyItemChanged(it)
                                uuidAdapter.notifyItemChanged(it+1)
                                activity.speed = activity.player.playbackParameters.speed
                                activity.level = activity.manger.videoUrlEntity.selectedVideoPlay.level
                                // getVideoProgress is divided by 1000 before it is stored. For
                                // example, 125400 becomes "125", saved under the current uuid. The
                                // next uuid is stored as "0", so it starts from the beginning.
                                activity.uuidSecondNativeMap[activity.videoUrlEntity.uuid] = (activity.manger.getVideoProgress() / 1000).toString()
                                activity.uuidSecondNativeMap[nextUuid] = "0"
                                // The player is reset before the channel call that sends the next
                                // uuid.
                                activity.manger.resetExoPlayer()
                                MethodChannelManager.channel?.invokeMethod(
                                    "selectedUuidTv",
                                    nextUuid
                                ) /*更新主干*/
                            }
                        }
                    }
                }
            }

            1 -> { //刷新分辨率文字
                // value is a resolution name. The row whose name matches exactly is selected and
                // copied into the label. If no row matches, every row is deselected and the label
                // keeps its old text.
                val nowSize = value as String
                activity.videoSizePopWindow.settingsAdapter.tracks.forEach {
                    if (nowSize == it.trackName) {
                        it.isSelected = true
                        activity.videoSizeTextView.text = it.trackName
                    } else {
                        it.isSelected = false
                    }
                }
            }

            2 -> { //播放卡顿自动切换
                // When true, the switch goes through blurTextClick. When false, only a prompt
                // naming the next lower size is shown, unless the user has closed it.
                val isSelectedFirst = value as Boolean
                for ((index, info) in activity.videoSizePopWindow.settingsAdapter.tracks.withIndex()) {
                    if (info.isSelected) {
                        // sizeTracks runs from highest to lowest resolution, so its last entry is
                        // the floor. The next lower size is sizeTracks[index + 1], which assumes
                        // sizeTracks is ordered like settingsAdapter.tracks.
                        if (info.trackName != activity.videoSizePopWindow.sizeTracks.last().trackName) { //当前分辨率不是最低时
                            if (isSelectedFirst) { //optimum
                                activity.blurTextClick()
                            } else {
                                XLog.tag("Player Blur").d("stallListen切换" + activity.videoSizePopWindow.sizeTracks[index + 1].trackName)
                                if (!activity.isClosedBlur) {
                                    activity.blurText.text =
                                        "切换" + activity.videoSizePopWindow.sizeTracks[index + 1].trackName
                                    activity.blurLinearLayout.visibility = View.VISIBLE
                                    // The earlier job is cancelled first, so only one
                                    // blurLinearLayoutJob runs at a time. It runs on the IO
                                    // dispatcher.
                                    activity.job?.cancel()
                                    activity.job = CoroutineScope(Dispatchers.IO).launch {
                                        activity.blurLinearLayoutJob()
                                    }
                                }
                            }
                        }
                        // Only the first selected row is handled. If the selected row is already
                        // the lowest size, nothing happens.
                        break //找到选中项后结束循环
                    }
                }
            }

            3 -> { //切换不同分辨率
                value as BlurUuidEntity //新的分辨率实体
                activity.visTrackAndCc()
                // The stall counter and the error-toast flag are cleared before
                // selectedPlayerUrl(false) loads the new stream, so it starts from a clean count.
                activity.continuousLowCount = 0
                activity.isErrorToast = false
                activity.manger.selectedPlayerUrl(false)
            }

            4 -> { //切换不同分辨率
                activity.visTrackAndCc()
                // isFirstOriginTrack lets switchAudioAndCcOrigin run only once. The flag is
                // cleared right after, so later calls skip it.
                if (activity.isFirstOriginTrack) {
                    activity.switchAudioAndCcOrigin()
                    activity.isFirstOriginTrack = false
                }
            }

            5 -> { //切换不同分辨率
                // This branch does the same one-time origin switch as branch 4, but without
                // calling visTrackAndCc first.
                if (activity.isFirstOriginTrack) {
                    activity.switchAudioAndCcOrigin()
                    activity.isFirstOriginTrack = false
                }
            }

            6 -> { //touch,播放器控制条拖动
                // value is a position in milliseconds. On an item that is not seekable, the drag
                // is ignored.
                val seekToMs = value as Long
                if (activity.player.isCurrentMediaItemSeekable) {
                    activity.player.seekTo(seekToMs)
                }
            }

            7 -> { //长按加速
                val isLongPress = value as Boolean
                if (isLongPress) {//是否需要长按加速播放
                    //震动
                    val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val vibratorManager =
                            activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager?
                        vibratorManager?.defaultVibrator
                    } else {
                        activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                    }
                    if (vibrator != null) {
                        // From API 29 (Q) the predefined click effect is used. Earlier versions
                        // use a 50 ms one-shot at the default strength.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                            vibrator.vibrate(vibrationEffect)
                        } else {
                            val vibrationEffect = VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
                            vibrator.vibrate(vibrationEffect)
                        }
                    }

                    // The current speed is saved before it is forced to 2x, so releasing restores
                    // it. For example, 1.25 goes to 2.0 while pressed and back to 1.25 on release.
                    activity.speed = activity.player.playbackParameters.speed
                    activity.player?.setPlaybackSpeed(2f)
                } else {
                    activity.player?.setPlaybackSpeed(activity.speed)
                }
            }

            8 -> { //双击控制条
                // In full screen the video uses ZOOM, which crops it to fill. Otherwise it uses
                // FIT, which shows the whole frame. The checks skip setting a mode that is already
                // in place.
                val isFullScreen = value as Boolean
                if (isFullScreen) {//全屏状态
                    if (activity.playerView.resizeMode != AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {//当前缩放状态
                        activity.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    }
                } else {
                    if (activity.playerView.resizeMode != AspectRatioFrameLayout.RESIZE_MODE_FIT) {//当前缩放状态
                        activity.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                }

            }

            9 -> {
                val newSpeed = value as Float //卡顿播放器速度
                // The speed is stored on the activity as well, so later rebuilds of the player
                // reapply it.
                activity.speed = newSpeed
                activity.player?.setPlaybackSpeed(newSpeed)
            }

            10 -> {
                // value is the trackIndex of the chosen resolution. seekSecond holds
                // getVideoProgress as milliseconds and is later passed straight to seekTo.
                val selectedIndex = value as Int //分辨率选择
                activity.seekSecond = activity.manger.getVideoProgress()
                activity.speed = activity.player.playbackParameters.speed
                activity.continuousLowCount = 0
                activity.isErrorToast = false
                activity.videoSizePopWindow.settingsAdapter.tracks.forEach {
                    if (it.trackIndex == selectedIndex) {
                        it.isSelected = true //选择当前分辨率
                        // If the chosen name equals the first entry of bList and the current play
                        // is origin, audio and subtitles are also switched to origin. Both paths
                        // then set prefers and level and reload the URL with true.
                        if (it.trackName == activity.bList.first()) {//点击当前是最大屏
                            if (activity.videoUrlEntity.selectedVideoPlay.isOrigin) {
                                //切换声/字
                                activity.visTrackAndCc()
                                activity.switchAudioAndCcOrigin()
                            } else {
                                //切换声/字
                                activity.visTrackAndCc()
                            }
                            //修改分辨率等级=在普通外面
                            activity.manger.selectedVideoPlay(it.prefers)
                            activity.videoUrlEntity.selectedVideoPlay.level = it.trackIndex
                            //修改播放地址
                            activity.manger.selectedPlayerUrl(true)
                        } else {
                            //切换声/字
                            activity.visTrackAndCc()
                            //修改分辨率等级=在普通外面
                            activity.manger.selectedVideoPlay(it.prefers)
                            activity.videoUrlEntity.selectedVideoPlay.level = it.trackIndex
                            //修改播放地址
                            activity.manger.selectedPlayerUrl(true)
                        }
                        //修改文字输出
                        activity.videoSizeTextView.text = it.trackName.toString()
                        //修改播放器
                        activity.player = activity.manger.exoPlayer
                        activity.playerView.player = activity.player
                        activity.player?.setPlaybackSpeed(activity.speed)
                        activity.player?.seekTo(activity.seekSecond)
                    } else {
                        // forEach does not stop at a match, so every other row is deselected. If
                        // no trackIndex matches, every row ends up deselected and no reload
                        // happens.
                        it.isSelected = false //选择当前分辨率
                    }
                }
            }

            11 -> { //传递主干UUID
                // This works like branch 0, but the caller supplies the uuid and no "0" entry is
                // written for it.
                val uuid = value as String
                activity.speed = activity.player.playbackParameters.speed
                activity.level = activity.manger.videoUrlEntity.selectedVideoPlay.level
                activity.uuidSecondNativeMap[activity.videoUrlEntity.uuid] = (activity.manger.getVideoProgress() / 1000).toString()
                activity.manger.resetExoPlayer()
                MethodChannelManager.channel?.invokeMethod("selectedUuidTv", uuid) /*更新主干*/
            }

            12 -> { //展示代理页面
                val proxyIsShow = value as Boolean
                if (proxyIsShow) { //展示
                    // The proxy layer appears only when isWifiProxy reports a proxy. The
                    // controller is then shown and playback paused.
                    if (NetworkCheckerUtil.isWifiProxy()) {
                        activity.proxyL.visibility = View.VISIBLE //展示
                        activity.playerView.showController()
                        activity.player?.pause()
                    }
                } else {
                    activity.proxyL.visibility = View.GONE //隐藏
                    activity.playerView.useController = true //启用控制条显示
                    // At position 0 the cover image and the card frame are hidden, and the channel
                    // is told.
                    if (activity.manger.position == 0L) {
                        activity.videoImage.visibility = View.GONE
                        activity.rootView.findViewById<FrameLayout>(R.id.exo_video_cardview).visibility = View.GONE
                        MethodChannelManager.channel?.invokeMethod("isPlayVisibility", null) //隐藏控制条
                    }
                    // An origin-mode item that cannot seek is treated as a failed origin switch.
                    // isOrigin is cleared either way. Only when isPlayOrigin is set is the normal
                    // URL reloaded, and it seeks to the seekSecond saved earlier, since this
                    // branch does not refresh it.
                    if (activity.manger.videoUrlEntity.selectedVideoPlay.isOrigin) {
                        //  判断是普通跟自带
                        if (!activity.player.isCurrentMediaItemSeekable) {
                            //  防止普通转自带失败，再次到普通
                            if (activity.manger.videoUrlEntity.selectedVideoPlay.isPlayOrigin) {
                                activity.manger.videoUrlEntity.selectedVideoPlay.isOrigin = false
                                //修改播放地址
                                activity.continuousLowCount = 0
                                activity.isErrorToast = false
                                activity.manger.selectedPlayerUrl(true)
                                activity.player = activity.manger.exoPlayer
                                //重新设置播放器
                                activity.playerView.player = activity.player
                                activity.player?.setPlaybackSpeed(activity.speed)
                                activity.player?.seekTo(activity.seekSecond)
                            } else {
                                //  单独解码只能单独，就不需要转文件
                                activity.manger.videoUrlEntity.selectedVideoPlay.isOrigin = false
                            }
                        }
                    }
                }
            }

            13 -> { //新加切换语言
                val newInfo = value as AudioInformation
                // With isPlayOrigin set, the track is switched inside the current stream.
                // Otherwise a new URL is built from newInfo.audio and the player is rebound.
                if (activity.manger.videoUrlEntity.selectedVideoPlay.isPlayOrigin) {
                    //也是切换自带
                    activity.switchOriginAudioTrack(newInfo)
                } else { //   普通切换
                    //视频记录
                    activity.seekSecond = activity.manger.getVideoProgress()
                    activity.speed = activity.player.playbackParameters.speed
                    activity.continuousLowCount = 0
                    activity.isErrorToast = false
                    // audioSelected and audioInfos are updated before selectedPlayerUrl so the new
                    // URL is built from them.
                    activity.audioSelected = newInfo.audioLang
                    //重构各位置Array
                    activity.videoUrlEntity.selectedVideoPlay.audioInfos = newInfo.audio
                    //修改播放地址
                    activity.manger.selectedPlayerUrl(true)
                    //重新设置播放器
                    activity.player = activity.manger.exoPlayer
                    activity.playerView.player = activity.player
                    activity.player?.setPlaybackSpeed(activity.speed)
                    activity.player?.seekTo(activity.seekSecond)
                }
            }

            else -> { //新加切换字幕
                // This mirrors branch 13 for subtitles. Any classId without a branch of its own
                // also ends up here.
                val newInfo = value as AudioInformation
                if (activity.manger.videoUrlEntity.selectedVideoPlay.isPlayOrigin) {
                    /*两种都是切换自带*/
                    activity.switchOriginSubtitleTrack(newInfo)
                } else {  /*   普通切换*/
                    //视频记录
                    activity.seekSecond = activity.manger.getVideoProgress()
                    activity.speed = activity.player.playbackParameters.speed
                    activity.continuousLowCount = 0
                    activity.isErrorToast = false
                    // ccSelected and subtitleInfos are set before the URL is rebuilt. The player
                    // is then rebound and speed and position restored, in the same order as for
                    // audio.
                    activity.ccSelected = newInfo.subtitleLang
                    //重构各位置Array
                    activity.videoUrlEntity.selectedVideoPlay.subtitleInfos = newInfo.subtitleInfo
                    //修改播放地址
                    activity.manger.selectedPlayerUrl(true)
                    //重新设置播放器
                    activity.player = activity.manger.exoPlayer
                    activity.playerView.player = activity.player
                    activity.player?.setPlaybackSpeed(activity.speed)
                    activity.player?.seekTo(activity.seekSecond)
                }
            }
        }
    }
}
