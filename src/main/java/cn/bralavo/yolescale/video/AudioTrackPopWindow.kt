/*
 * Shows a dropdown popup listing audio tracks. init inflates a RecyclerView, hands audioList to
 * the adapter and wraps the list in a focusable PopupWindow. displayAudioTrackWindow then sizes
 * the popup and shows it under an anchor. Callers must set context, audioList and audioListen
 * before init, and must call init before displaying. Tapping a row closes the popup, passes the
 * track to audioListen and moves the selection flag.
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

class AudioTrackPopWindow {
    lateinit var context: Context
    var audioTrackView: RecyclerView? = null
    var audioTrackWindow :PopupWindow?=null
    var audioList:List<AudioInformation> = arrayListOf()
    lateinit var audioListen:(AudioInformation)->Unit
    var audioTrackAdapter: BlursSelectionAdapter = object : BlursSelectionAdapter() {
        override fun onTrackViewHolder(holder: SubSettingViewHolder, blur: AudioInformation) {
            // Builds the row label from the title and the languageMap entry for audioLang. With
            // map value "Chinese-Simplified", title "Mandarin" gives
            // "Mandarin-[Chinese]-Simplified" and title "Chinese" gives "Chinese-Simplified". Map
            // value "French" with title "Track 2" gives "Track 2-[French]". No title and no map
            // entry gives the fixed fallback label.
            var name  = if(blur.audio.audio_title.isNullOrEmpty()){
                if (languageMap.containsKey(blur.audioLang)){
                    languageMap[blur.audioLang].toString()
                }else{
                    "未知"
                }
            }else{
                if (languageMap.containsKey(blur.audioLang)){
                    // A title equal to the mapped name, or an index of -1, shows the mapped name
                    // alone.
                    if (blur.audio.audio_title==languageMap[blur.audioLang].toString() || blur.audio.audio_index==-1){
                        languageMap[blur.audioLang].toString()
                    }else{
                        val subTitle = languageMap[blur.audioLang].toString()
                        if (subTitle.contains("-")){
                            val oneTitle = toEmptyStr(subTitle.substringBefore("-"))
                            val twoTitle = toEmptyStr(subTitle.substringAfter("-"))
                            if (oneTitle==blur.audio.audio_title){
                                "${oneTitle}-${twoTitle}"
                            }else{
                                "${blur.audio.audio_title}-[${oneTitle}]-${twoTitle}"
                            }
                        }else{
                            "${blur.audio.audio_title}-[${subTitle}]"
                        }
                    }
                }else{
                    blur.audio.audio_title
                }
            }
            holder.textView.text = name
            holder.itemView.setOnClickListener {
                audioTrackWindow?.dismiss()
                audioListen(blur)
                // Only the flags change here; the check marks follow them when rows are next
                // bound, for example on the next displayAudioTrackWindow.
                for (item in blurs) {
                    item.isSelected = item == blur
                }
            }
        }

    }

    /**
     * Measures the list unconstrained, then sets the width to the measured width plus 150px,
     * capped at half the screen width; for example, 300 becomes 450 on a 1080px-wide screen.
     */
    private fun updateaudioTrackWindowSize() {
        audioTrackView?.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED)

        val maxWidth = context.resources.displayMetrics.widthPixels / 2
        val maxHeight = context.resources.displayMetrics.heightPixels / 1

        val desiredWidth = audioTrackView?.measuredWidth?.let {
            minOf(it + 150, maxWidth) // 允许额外 150px 空间
        }
        desiredWidth?.let {
            audioTrackWindow?.setWidth(it)
        }
        val contentHeight = audioTrackView?.measuredHeight ?: 0

        // Content taller than the full screen height switches to MATCH_PARENT so the list scrolls;
        // otherwise the popup is exactly as tall as its content.
        if (contentHeight > maxHeight ) {
            // 超出最大高度，启用滚动条
            audioTrackWindow?.setHeight( ViewGroup.LayoutParams.MATCH_PARENT)
        }else{
            val desiredHeight =  minOf(maxHeight,contentHeight)
            audioTrackWindow?.setHeight(desiredHeight)
        }

    }
    fun displayAudioTrackWindow(anchorView: View) {
        // Re-setting the adapter makes the RecyclerView rebind from the current list and flags
        // before it is measured.
        audioTrackView?.adapter = audioTrackAdapter
        updateaudioTrackWindowSize()
        audioTrackWindow?.showAsDropDown(anchorView, 0, 0)
    }
    fun init(){
        audioTrackView = LayoutInflater.from(context)
            .inflate(R.layout.exo_styled_settings_list, null) as RecyclerView
        // The adapter keeps this list reference, so assigning a new list to audioList later has no
        // effect until init runs again.
        audioTrackAdapter.init(audioList)
        audioTrackView?.isHorizontalScrollBarEnabled = false
        audioTrackView?.adapter = audioTrackAdapter
        audioTrackView?.layoutManager = LinearLayoutManager(context)
        // The final true makes the popup focusable; the wrap-content size is replaced by
        // updateaudioTrackWindowSize before each show.
        audioTrackWindow = PopupWindow(
            audioTrackView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
    }
}
