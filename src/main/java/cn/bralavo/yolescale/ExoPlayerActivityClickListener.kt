/*
 * Runs one of many player-screen actions on click, chosen by the classId fixed at construction, so
 * a single listener class serves every button and menu row. Most branches read or change state
 * held on the ExoPlayerActivity, such as its popup windows, player view and screen-off flags.
 * Branches that open a popup first set controllerShowTimeoutMs to -1, so the player controls do
 * not auto-hide while the popup is open. Rows inside the more popup dismiss it and then call
 * performClick on another view, reusing whatever listener that view holds. Any unmatched classId
 * falls to the else branch, which leaves screen-off mode.
 */
package cn.bralavo.yolescale

import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import cn.bralavo.yolescale.utils.MethodChannelManager
import cn.bralavo.yolescale.video.ExoMoreCustomView
import cn.bralavo.yolescale.video.languageCcMap
import cn.bralavo.yolescale.video.languageMap

class ExoPlayerActivityClickListener(
    private val activity: ExoPlayerActivity,
    private val classId: Int
) : View.OnClickListener {
    /**
     * The clicked view is used only in branches 12, 6 and 2: as the anchor for a popup, and in 6
     * to find the auto-broadcasting row.
     */
    override fun onClick(view: View) {
        when (classId) {
            17 -> {
                activity.isClosedBlur = true
                activity.blurLinearLayout.visibility = View.GONE
            }

            16 -> {
                activity.playerView.controllerShowTimeoutMs = -1
                activity.ccSubTitlePopWindow.displayCcSubTitleWindow(activity.ccView)
            }

            15 -> {
                activity.playerView.controllerShowTimeoutMs = -1
                activity.audioTrackPopWindow.displayAudioTrackWindow(activity.trackView)
            }

            14 -> {
                activity.playerView.hideController()
                // The flag is copied onto the controller so both hold the same screen-off state.
                // The else branch clears both in the same way.
                activity.isScreenOff = true
                activity.controller.isScreenOff = activity.isScreenOff
            }

            13 -> {
                activity.playerView.controllerShowTimeoutMs = -1
                activity.uuidWindow.displayUuidWindow(activity.uuidView)
            }

            12 -> {
                activity.playerView.controllerShowTimeoutMs = -1
                // moreView can be null, for example before the more window has built its view. In
                // that case no labels are refreshed, but the window is still shown at the end of
                // this branch.
                val mView = activity.morePlayPopWindow.moreView
                if (mView != null) {
                    mView.findViewById<ExoMoreCustomView>(R.id.exo_more_size)
                        .setRightTextValue(activity.videoSizeTextView.text.toString())

                    // With no audio tracks the row shows a fixed default label instead of
                    // searching the adapter.
                    if (activity.audioTrackPopWindow.audioList.isEmpty()) {
                        mView.findViewById<ExoMoreCustomView>(R.id.exo_more_audio)
                            .setRightTextValue("默认")
                    } else {
                        // Each selected entry writes the label, so if several are selected the
                        // last one shown wins.
                        for (blur in activity.audioTrackPopWindow.audioTrackAdapter.blurs) {
                            if (blur.isSelected) {
                                val t: String?
                                if (!TextUtils.isEmpty(blur.audio.audio_title)) {
                                    // If the language is mapped, the title is combined with the
                                    // mapped name only when it differs from that name and
                                    // audio_index is not -1. For example, title "Director" with a
                                    // language mapped to "English" gives "Director-[English]".
                                    // Otherwise only the mapped name is shown. An unmapped
                                    // language shows the raw title.
                                    t = if (languageMap.containsKey(blur.audioLang)) if (blur.audio.audio_title != languageMap[blur.audioLang]
                                            .toString() && blur.audio.audio_index != -1
                                    ) blur.audio.audio_title + "-[" + languageMap[blur.audioLang] + "]" else languageMap[blur.audioLang]
                                        .toString() else blur.audio.audio_title
                                } else {
                                    // With an empty title, the row shows the mapped language name
                                    // or a fixed unknown label.
                                    t = if (languageMap.containsKey(blur.audioLang)) languageMap[blur.audioLang]
                                        .toString() else "未知"
                                }
                                mView.findViewById<ExoMoreCustomView>(R.id.exo_more_audio)
                                    .setRightTextValue(t)
                            }
                        }
                    }

                    for (blur in activity.ccSubTitlePopWindow.ccSubTitleAdapter.blurs) {
                        if (blur.isSelected) {
                            var subtitleTitle: String
                            // subtitle_is_external is compared with the string "true". External
                            // tracks show a fixed prefix plus the raw title, ignoring language.
                            if (blur.subtitleInfo.subtitle_is_external == "true") {
                                subtitleTitle =
                                    "[外挂]" + blur.subtitleInfo.subtitle_title
                            } else {
                                // Uses the same rules as the audio label, but with languageCcMap
                                // and a different fallback label when the language is unmapped.
                                subtitleTitle =
                                    if (!TextUtils.isEmpty(blur.subtitleInfo.subtitle_title)) if (languageCcMap.containsKey(
                                            blur.subtitleLang
                                        )
                                    ) if (blur.subtitleInfo.subtitle_title != languageCcMap[blur.subtitleLang]
                                            .toString() && blur.subtitleInfo.subtitle_index != -1
                                    ) blur.subtitleInfo.subtitle_title + "-[" + languageCcMap[blur.subtitleLang] + "]" else languageCcMap[blur.subtitleLang]
                                        .toString() else blur.subtitleInfo.subtitle_title else (if (languageCcMap.containsKey(
                                        blur.subtitleLang
                                    )
                                ) languageCcMap[blur.subtitleLang]
                                    .toString() else "未知字幕")
                            }
                            mView.findViewById<ExoMoreCustomView>(R.id.exo_more_cc)
                                .setRightTextValue(subtitleTitle)
                        }
                    }


                    //将选择的播放速度显示在对应TextView上
                    val settingsAdapterList =
                        activity.playbackSpeedPopWindow.settingsAdapter.tracks
                    // Shows the trackName of the selected speed entry. A later selected entry
                    // overwrites an earlier one.
                    for (i in settingsAdapterList.indices) {
                        val selectTrack = settingsAdapterList[i]
                        if (selectTrack.isSelected) {
                            mView.findViewById<ExoMoreCustomView>(R.id.exo_more_speed)
                                .setRightTextValue(selectTrack.trackName)
                        }
                    }
                    val autoBroadcastingTextView =
                        mView.findViewById<ExoMoreCustomView>(R.id.exo_more_auto_broadcasting)
                    // The on or off label mirrors the activity flag that branch 6 toggles and
                    // saves.
                    if (activity.isAutoBroadcasting) {
                        autoBroadcastingTextView.setRightTextValue("开")
                    } else {
                        autoBroadcastingTextView.setRightTextValue("关")
                    }
                }
                // Runs whether or not moreView existed, anchored at the clicked view.
                activity.morePlayPopWindow.displaymorePopWindow(view)
            }

            // Only shows a short toast and changes no state.
            11 -> Toast.makeText(activity, "功能开发中，敬请期待", Toast.LENGTH_SHORT)
                .show()

            10 -> {
                activity.playerView.controllerShowTimeoutMs = -1
                activity.videoSizePopWindow.displaySettingsWindow(activity.videoSizeTextView)
            }

            9 -> {
                activity.morePlayPopWindow.morePopWindow?.dismiss()
                // Opens the audio window only when there are at least two tracks, since the size
                // check already excludes an empty list. With one track there is nothing to choose.
                if (!activity.audioTrackPopWindow.audioList.isEmpty() && activity.audioTrackPopWindow.audioList.size > 1) {
                    activity.trackView.performClick()
                }
            }

            8 -> {
                activity.morePlayPopWindow.morePopWindow?.dismiss()
                // Forwards to videoSizeTextView's own listener rather than opening the size window
                // here.
                activity.videoSizeTextView.performClick()
            }


            7 -> {
                //播放视频信息
                val channel = MethodChannelManager.channel
                // Sends playSessionId under the key "playSessionId". If the channel is null the
                // call is skipped, but the info window is still shown.
                val videoPlayMap: MutableMap<String, String> = HashMap()
                val playSessionId = activity.playSessionId
                videoPlayMap["playSessionId"] = playSessionId
                channel?.invokeMethod("setVideoPlayInfo", videoPlayMap)
                activity.morePlayPopWindow.morePopWindow?.dismiss()
                // Builds the info window on the activity, then calls init, then displays it
                // anchored at dlnaView, in that order.
                activity.initVideoPlayInfoPopWindow()
                activity.exoPlayerInfoPopWindow.init()
                activity.exoPlayerInfoPopWindow.displayinfoPopWindow(activity.dlnaView)
            }

            6 -> {
                // Toggles the setting and saves it with commit, which writes synchronously; the
                // boolean that commit returns is ignored.
                activity.isAutoBroadcasting = !activity.isAutoBroadcasting
                val editor = prefs.edit()
                editor.putBoolean("isAutoBroadcasting", activity.isAutoBroadcasting)
                editor.commit()
                // findViewById also matches the clicked view itself, so this works when the
                // clicked view is the auto-broadcasting row or contains it.
                if (activity.isAutoBroadcasting) view.findViewById<ExoMoreCustomView>(
                    R.id.exo_more_auto_broadcasting
                ).setRightTextValue("开") else view.findViewById<ExoMoreCustomView>(
                    R.id.exo_more_auto_broadcasting
                ).setRightTextValue("关")
            }

            5 -> {
                activity.morePlayPopWindow.morePopWindow?.dismiss()
                // Forwards to the speed button. If that button uses branch 2, it does nothing
                // while isWaitInit is true.
                activity.playerView.findViewById<ImageButton>(R.id.exo_playback_speed)
                    .performClick()
            }

            4 -> {
                activity.morePlayPopWindow.morePopWindow?.dismiss()
                // Works like branch 14, but first dismisses the more popup.
                activity.playerView.hideController()
                activity.isScreenOff = true
                activity.controller.isScreenOff = activity.isScreenOff
            }

            3 -> {
                activity.morePlayPopWindow.morePopWindow?.dismiss()
                // Opens the subtitle window only when there are at least two subtitle entries.
                if (!activity.ccSubTitlePopWindow.ccSubTitleList.isEmpty() && activity.ccSubTitlePopWindow.ccSubTitleList.size > 1) {
                    activity.ccView.performClick()
                }
            }

            // Ignored while the activity is still initialising.
            2 -> if (!activity.isWaitInit) {
                activity.playerView.controllerShowTimeoutMs = -1
                activity.playbackSpeedPopWindow.displaySettingsWindow(view)
            }

            1 -> activity.finish()
            0 -> activity.blurTextClick()
            else -> {
                // Undoes screen-off mode: clears both flags, hides the screenL overlay and shows
                // the controls again.
                activity.isScreenOff = false
                activity.screenL.visibility = View.GONE
                activity.controller.isScreenOff = activity.isScreenOff
                activity.playerView.showController()
            }
        }
    }
}
