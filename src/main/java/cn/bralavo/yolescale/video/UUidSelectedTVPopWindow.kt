/*
 * Shows a popup list of tracks at the right edge and passes the first URL of the tapped track to
 * selectedListen. context, uuidList and selectedListen must be set before init, which inflates the
 * list, gives uuidList to the adapter and builds the popup. displayUuidWindow then sizes and shows
 * it. On a tap the selected flag moves to every track whose first URL matches, the old and new
 * rows are redrawn, and scrollUuid brings the selected row into view.
 */
package cn.bralavo.yolescale.video

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bralavo.yolescale.R
import kotlin.math.min

class UUidSelectedTVPopWindow {
    lateinit var context: Context
    var uuidView: RecyclerView? = null
    var uuidWindow: PopupWindow? = null
    var nameList: List<String> = listOf()

    var uuidList: List<TrackInformation> = listOf()
    lateinit var selectedListen: (url: String) -> Unit

    var uuidAdapter: TrackSelectionAdapter = object : TrackSelectionAdapter() {
        override fun onTrackSelection(name: String, index: Int) {
            // Looks up uuidList by the tapped trackIndex and takes its first URL, which throws if
            // that track has no URLs.
            val url = uuidList[index].url[0]
            selectedListen(url)
            // Found before the flags change, so this is the previously selected track; its
            // trackIndex is used as the row to redraw, or 0 if none was selected.
            val selectedItem = tracks.find {
                it.isSelected
            }
            val selectedIndex = selectedItem?.trackIndex ?: 0

            // 遍历数组，设置选择状态
            tracks.forEach {
                it.isSelected = it.url.isNotEmpty() && it.url[0] == url
            }
            notifyItemChanged(selectedIndex)
            notifyItemChanged(index)
        }

        override fun onTrackViewHolder(holder: SubSettingViewHolder, track: TrackInformation) {
            holder.textView.text = track.trackName
        }
    }


    private fun updateSettingsWindowSize() {
        uuidView?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val screenWidth = context.resources.displayMetrics.widthPixels
        val maxWindowWidth = screenWidth / 2
        val screenHeight = context.resources.displayMetrics.heightPixels
        // Adds 150 px to the measured list width and caps it at half the screen width, e.g. a
        // measured 400 on a 1920-wide screen gives 550.
        val width: Int? = uuidView?.measuredWidth?.let { min(it + 150, maxWindowWidth) }
        val height: Int? = uuidView?.measuredHeight?.let { min(screenHeight, it) }
        if (width != null) {
            uuidWindow!!.width = width
        }
        if (height != null) {
            // Once the list has been measured, the popup is set to span the full height.
            uuidWindow!!.height = WindowManager.LayoutParams.MATCH_PARENT
        }
    }

    fun displayUuidWindow(anchorView: View) {
        uuidView?.adapter = uuidAdapter
        updateSettingsWindowSize()
        // Gravity.RIGHT with zero offsets places the popup against the right edge of the anchor's
        // window.
        uuidWindow?.showAtLocation(anchorView, Gravity.RIGHT, 0, 0)
        scrollUuid()
    }

    fun init() {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        uuidView = inflater.inflate(R.layout.exo_styled_settings_list, null) as RecyclerView
        uuidAdapter.init(uuidList)
        uuidView?.isHorizontalScrollBarEnabled = false
        uuidView?.adapter = uuidAdapter
        uuidView!!.layoutManager = LinearLayoutManager(context)
        uuidWindow = PopupWindow(
            uuidView,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT, true
        )
    }

    fun scrollUuid() {
        uuidAdapter.tracks.forEachIndexed { index, it ->
            if (it.isSelected) {
                // Scrolls to each selected row in turn, so the last selected row is the one left
                // in view.
                uuidView?.scrollToPosition(index)
            }
        }
    }
}
