/*
 * Shows subtitle tracks as a list in a focusable drop-down popup and reports the chosen track to a
 * caller. The caller sets context and ccSubTitleList, then calls init, which builds the
 * RecyclerView, hands the list to the adapter and wraps the view in a PopupWindow.
 * ccSubTitleListen must be assigned before any row is tapped. Each display call re-attaches the
 * adapter, sizes the window from the measured list and drops it below the anchor. A tap dismisses
 * the window, calls the listener and moves the selection flag.
 */
package cn.bralavo.yolescale.video

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bralavo.yolescale.ExoPlayerActivity.Companion.toEmptyStr
import cn.bralavo.yolescale.R
import kotlin.math.min

class CcSubTitlePopWindow {
    lateinit var context: Context
    var ccSubTitleView: RecyclerView? = null
    var ccSubTitleWindow: PopupWindow? = null
    lateinit var ccSubTitleListen: (information: AudioInformation) -> Unit

    var ccSubTitleList: List<AudioInformation> = mutableListOf()

    /**
     * Each row's label is built from the track data. External tracks get a fixed prefix before
     * their title. An empty title falls back to the name mapped from subtitleLang, or to fixed
     * text when that language is unmapped. A non-empty title for an unmapped language is shown as
     * is.
     */
    var ccSubTitleAdapter: BlursSelectionAdapter = object : BlursSelectionAdapter() {
        override fun onTrackViewHolder(holder: SubSettingViewHolder, blur: AudioInformation) {
            val ccTitle =
                if (blur.subtitleInfo.subtitle_is_external == "true") {
                    "[外挂]" + blur.subtitleInfo.subtitle_title
                } else if (blur.subtitleInfo.subtitle_title.isNullOrEmpty()) {
                    if (languageCcMap.containsKey(blur.subtitleLang)) languageCcMap[blur.subtitleLang].toString() else "未知字幕"
                } else if (languageCcMap.containsKey(blur.subtitleLang)) {
                    // For a mapped language, title and mapped name are combined only when they
                    // differ and subtitle_index is not -1. Otherwise the mapped name alone is
                    // shown.
                    if (blur.subtitleInfo.subtitle_title != languageCcMap[blur.subtitleLang].toString() && blur.subtitleInfo.subtitle_index != -1) {
                        val mixTitle = languageCcMap[blur.subtitleLang].toString()
                        // With title "T" and a mapped name "M" that has no dash, the label becomes
                        // "T-[M]".
                        if (!mixTitle.contains("-")) {
                            "${blur.subtitleInfo.subtitle_title}-[${mixTitle}]"
                        } else {
                            val mixTitlePre =
                                toEmptyStr(mixTitle.substringBefore("-"))
                            val mixTitleAfter =
                                toEmptyStr(mixTitle.substringAfter("-"))
                            // The mapped name is split at its first "-". With mapped "A-B" and
                            // title "T", the result is "T-[A]-B". If the title is "A", the
                            // result is "A-B".
                            if (mixTitlePre == blur.subtitleInfo.subtitle_title) {
                                "${mixTitlePre}-${mixTitleAfter}"
                            } else {
                                "${blur.subtitleInfo.subtitle_title}-[${mixTitlePre}]-${mixTitleAfter}"
                            }
                        }
                    } else {
                        "${languageCcMap[blur.subtitleLang]}"
                    }
                } else {
                    blur.subtitleInfo.subtitle_title
                }
            holder.textView.text = ccTitle
            // The popup is dismissed and the listener runs before the isSelected flags of the
            // adapter's blurs change, so the listener still sees the previous selection. Every
            // entry equal to the tapped track then becomes selected, and all others are cleared.
            holder.itemView.setOnClickListener {
                ccSubTitleWindow?.dismiss()
                ccSubTitleListen.invoke(blur)
                blurs.forEach {
                    if (it == blur) {
                        it.isSelected = true
                    } else {
                        it.isSelected = false
                    }
                }
            }
        }
    }

    /**
     * context must be set first. The adapter receives ccSubTitleList as it stands at this call.
     * The last PopupWindow argument makes the window focusable.
     */
    fun init() {
        ccSubTitleView = LayoutInflater.from(context)
            .inflate(R.layout.exo_styled_settings_list, null) as RecyclerView
        ccSubTitleAdapter.init(ccSubTitleList)
        ccSubTitleView?.isHorizontalScrollBarEnabled = false
        ccSubTitleView?.adapter = ccSubTitleAdapter
        ccSubTitleView?.layoutManager = LinearLayoutManager(context)
        ccSubTitleWindow = PopupWindow(
            ccSubTitleView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )

    }

    // Width is capped at half the screen, height at the full screen
    private fun updateccSubTitleWindowSize() {
        // Measuring with no limits gives the list's natural size. The width is that size plus 150
        // px, capped at half the screen width. On a 1920 px wide screen, 400 becomes 550, and 1000
        // is cut to 960.
        ccSubTitleView?.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        val maxWidth = context.resources.displayMetrics.widthPixels / 2
        val maxHeight = context.resources.displayMetrics.heightPixels
        val desiredWidth = ccSubTitleView?.measuredWidth?.plus(150)

        desiredWidth?.let {
            ccSubTitleWindow?.width =
                min(desiredWidth.toDouble(), maxWidth.toDouble()).toInt()
        }
        val desiredHeight = ccSubTitleView?.measuredHeight ?: 0
        // A list taller than the screen switches to MATCH_PARENT. Otherwise the measured height is
        // used, for example 600 px on a 1080 px tall screen.
        if (desiredHeight > maxHeight) {
            ccSubTitleWindow?.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            ccSubTitleWindow?.height =
                min(maxHeight.toDouble(), desiredHeight.toDouble()).toInt()
        }
    }

    fun displayCcSubTitleWindow(anchorView: View) {
        // Setting the adapter again makes the RecyclerView lay out its rows anew before they are
        // measured.
        ccSubTitleView?.adapter = ccSubTitleAdapter
        updateccSubTitleWindowSize()
        ccSubTitleWindow?.showAsDropDown(anchorView, 0, 0)
    }
}
