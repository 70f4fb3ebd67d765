/*
 * Shows a popup list of playback speeds below an anchor view and reports the chosen multiplier
 * through a callback. The caller must set context and sizeListen, then call init before
 * displaySettingsWindow. init inflates the RecyclerView, hands speedTracks to the adapter and
 * wraps the list in a focusable PopupWindow. Each display re-measures the list and sizes the
 * window. Tapping a row maps its index into sizeList, calls sizeListen, moves the selection flag
 * and dismisses the popup.
 */
package cn.bralavo.yolescale.video

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.media3.common.util.UnstableApi
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bralavo.yolescale.R

class PlaybackSpeedPopWindow {
    lateinit var context: Context
    /**
     * sizeList and nameList are parallel by index: the row at index i applies sizeList[i], so both
     * lists must keep the same length and order.
     */
    var sizeList = floatArrayOf(
        0.5F, 0.75F, 1F, 1.25F ,1.5F, 2F, 3F
    )

    var nameList : List<String> = listOf(
        "0.5 倍",
        "0.75 倍",
        "正常",
        "1.25 倍",
        "1.5 倍",
        "2 倍",
        "3 倍"
    )

    var speedTracks: List<TrackInformation> = nameList.mapIndexed { index, s ->
        TrackInformation(index, s).apply {
            // The initial selection is matched by name, so changing that entry in nameList without
            // changing this string leaves no row selected.
            isSelected = s == "正常"
        }
    }

    lateinit var sizeListen : ((Float) -> Unit)

    var settingsView: RecyclerView? = null
    var settingsWindow: PopupWindow? = null
    var settingsAdapter: TrackSelectionAdapter = @UnstableApi object : TrackSelectionAdapter() {
        override fun onTrackViewHolder(holder: SubSettingViewHolder, track: TrackInformation) {
            holder.textView.text = track.trackName
        }

        // Clears the flag on every other row. A row that is already selected returns before the
        // dismiss call. For example, tapping index 5 calls sizeListen(2F).
        override fun onTrackSelection(trackName: String, index: Int) {
            for (trackIndex in tracks) {
                if (trackIndex.trackName != trackName) {
                    trackIndex.isSelected = false
                } else if (trackIndex.isSelected) {
                    // Already the current speed: keep the window open
                    return
                } else {
                    // sizeListen is lateinit, so it must be assigned before the first selection or
                    // this call throws.
                    sizeListen(sizeList[index])
                    trackIndex.isSelected = true
                }
            }
            // The qualified this reaches the outer class's window from inside the anonymous
            // adapter.
            this@PlaybackSpeedPopWindow.settingsWindow?.dismiss()
        }
    }

    fun init() {
        // The cast needs the layout's root to be a RecyclerView.
        settingsView = LayoutInflater.from(context).inflate(R.layout.exo_styled_settings_list,null) as RecyclerView
        settingsAdapter.init(speedTracks)
        settingsView?.setHorizontalScrollBarEnabled(false)
        settingsView?.adapter = settingsAdapter
        settingsView?.layoutManager = LinearLayoutManager(context)
        // WRAP_CONTENT for both sides; the true flag makes the popup focusable.
        settingsWindow = PopupWindow(
            settingsView,
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true
        );
    }

    /**
     * Width is the unconstrained measured width plus 150, capped at half the screen width. On a
     * 1080-pixel screen, 300 becomes 450 and 500 is capped at 540. A list taller than the screen
     * fills the parent.
     */
    private fun updateSettingsWindowSize() {
        settingsView?.measure(
            android.view.View.MeasureSpec.UNSPECIFIED,
            android.view.View.MeasureSpec.UNSPECIFIED
        )
        val maxWidth = context.resources.displayMetrics.widthPixels/2
        val maxHeight = context.resources.displayMetrics.heightPixels
        val width: Int? =
            settingsView?.measuredWidth?.let { minOf(it + 150, maxWidth) }
        val height = settingsView?.measuredHeight ?: 0
        if (width != null) {
            settingsWindow?.width = width
        }
        if(height > maxHeight){
            settingsWindow?.height = WindowManager.LayoutParams.MATCH_PARENT
        } else {
            settingsWindow?.height = minOf(maxHeight, height)
        }
    }

    @UnstableApi
    fun displaySettingsWindow(anchorView: View) {
        // Setting the adapter again rebinds the rows before measuring, so the sizing sees the
        // current selection.
        settingsView?.adapter = settingsAdapter
        updateSettingsWindowSize()
        // Shows with no offset. Before init the window is null and nothing is shown.
        settingsWindow?.showAsDropDown(anchorView, 0, 0)
    }

}
