/*
 * Shows a drop-down popup that lists video size tracks and reports the chosen index through
 * sizeListen. Once context, sizeListen and sizeTracks are set, init inflates the RecyclerView,
 * hands sizeTracks to settingsAdapter and wraps the list in a focusable PopupWindow.
 * displaySettingsWindow then sizes and shows the popup and scrolls to the selected row. A tap
 * reaches onTrackSelection, which updates the isSelected flags and calls sizeListen only for a
 * track that was not already selected.
 */
package cn.bralavo.yolescale.video

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bralavo.yolescale.R

import com.elvishew.xlog.XLog

/**
 * 切换视频分辨率
 */
class VideoSizePopWindow {
    lateinit var context: Context
    /**
     * Receives the adapter position of a newly chosen track; it is not called when the tapped
     * track is already selected.
     */
    lateinit var sizeListen:(Int)->Unit
    var settingsView: RecyclerView? = null
    var settingsWindow: PopupWindow? = null
    var sizeList = mutableListOf<String>()
    var sizeTracks = mutableListOf<TrackInformation>()

    /**
     * Needs init to have run first: until then settingsView and settingsWindow are null, and the
     * safe calls make this do nothing. The window is sized before it is shown.
     */
    fun displaySettingsWindow(anchorView: View) {
        settingsView?.adapter = settingsAdapter
        updateSettingsWindowSize()
        settingsWindow?.showAsDropDown(anchorView, 0, 0)
        scrollUuid()
    }

    /**
     * context and sizeListen must be assigned before this runs; sizeTracks is handed to the adapter
     * here.
     */
    fun init(){
        // 创建菜单布局和列表视图
        settingsView = LayoutInflater.from(context).inflate(R.layout.exo_styled_settings_list, null) as RecyclerView
        settingsAdapter.init(sizeTracks)
        settingsView?.setHorizontalScrollBarEnabled(false)
        settingsView?.adapter = settingsAdapter
        settingsView?.layoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
        settingsWindow = PopupWindow(settingsView,WRAP_CONTENT,WRAP_CONTENT,true)
    }

    private fun updateSettingsWindowSize() {
        settingsView?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // The width is the measured width plus 150 px, capped at half the screen: a measured 400
        // on a 1080-px screen gives 550, which is capped to 540.
        val width: Int = context.resources.displayMetrics.widthPixels / 2
        val height: Int = context.resources.displayMetrics.heightPixels
        val idealWidth = settingsView?.measuredWidth
        val windowWidth: Int? = idealWidth
            ?.toDouble()
            ?.plus(150.0)
            ?.coerceAtMost(width.toDouble())
            ?.toInt()
        if (windowWidth != null) {
            settingsWindow?.width = windowWidth
        }
        val idealHeight: Int = settingsView?.measuredHeight ?: 0
        // A list taller than the screen makes the window fill its parent; otherwise the window
        // takes the measured height.
        if (idealHeight > height) {
            settingsWindow?.height = MATCH_PARENT
        } else {
            val windowHeight = idealHeight.toDouble().coerceAtMost(height.toDouble()).toInt()
            settingsWindow?.height = windowHeight
        }
    }

    var settingsAdapter: TrackSelectionAdapter = object :  TrackSelectionAdapter() {
        override fun onTrackViewHolder(trackViewHolder: SubSettingViewHolder, trackInformation: TrackInformation) {
            trackViewHolder.textView?.text = trackInformation.trackName
        }



        override fun onTrackSelection(subSettingViewHolder: String,i:Int) {
            XLog.tag("Player Blur").d("onTrackSelection切换${subSettingViewHolder}")
            tracks.forEach {
                if(it.trackName!=subSettingViewHolder){
                    it.isSelected = false
                }else{
                    // Tapping the already selected track returns here, so the popup stays open and
                    // tracks after it in the list are not cleared.
                    if(it.isSelected)return
                    sizeListen.invoke(i)
                    it.isSelected = true
                }
            }
            settingsWindow?.dismiss()
        }
    }

    fun scrollUuid() {
        // If several tracks are selected, the position of the last one wins.
        settingsAdapter.tracks.forEachIndexed { index, trackInformation ->
            if(trackInformation.isSelected){
                settingsView?.scrollToPosition(index)
            }
        }
    }
}
