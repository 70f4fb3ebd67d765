/*
 * Shows a list of MediaInfo entries in a focusable popup placed at the right side of the anchor's
 * window. init inflates the layout, binds a MediaAdapter built from infoList and wraps the view in
 * a PopupWindow. initAdapter runs init on first use and only refreshes the adapter afterwards.
 * displayinfoPopWindow sizes the window and shows it, so init or initAdapter must have run first.
 */
package cn.bralavo.yolescale.video

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bralavo.yolescale.R
import kotlin.math.min

class ExoPlayerInfoPopWindow {
    lateinit var context: Context
    var infoView: ConstraintLayout? = null
    var recyclerView: RecyclerView? = null
    var infoPopWindow: PopupWindow? = null
    lateinit var selectedListen: (information: MediaInfo) -> Unit

    var infoList: List<MediaInfo> = mutableListOf()

    lateinit var infoAdapter: MediaAdapter

    fun init() {
        infoView = LayoutInflater.from(context)
            .inflate(R.layout.exo_player_info_pop, null) as ConstraintLayout
        recyclerView = infoView!!.findViewById<RecyclerView>(R.id.exo_info_recyclerView)
        infoAdapter = MediaAdapter(infoList, context)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = infoAdapter
        infoPopWindow = PopupWindow(
            infoView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
    }

    fun initAdapter() {
        // The adapter is created only inside init, so whether it is initialized also tells whether
        // the views and the window exist.
        if (::infoAdapter.isInitialized) {
            infoAdapter?.notifyDataSetChanged()
        } else {
            init()
        }
    }

    // Width is capped at half the screen; once measured, the window takes the full height
    private fun updateSettingsWindowSize() {
        // The width is the measured width plus 150 px, capped at half the screen width; for
        // example, 300 becomes 450 on a 1280 px wide screen. The !! calls throw if init has not
        // run.
        infoView?.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        val maxWidth = context.resources.displayMetrics.widthPixels / 2
        val maxHeight = context.resources.displayMetrics.heightPixels
        val desiredWidth = infoView?.measuredWidth?.plus(150)
        desiredWidth?.let {
            infoPopWindow!!.width =
                min(desiredWidth.toDouble(), maxWidth.toDouble()).toInt()
        }
        val desiredHeight = infoView?.measuredHeight?.let {
            min(maxHeight.toDouble(), it.toDouble()).toInt()
        }

        desiredHeight?.let {
            infoPopWindow!!.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    fun displayinfoPopWindow(anchorView: View) {
        updateSettingsWindowSize()
        // showAtLocation uses the anchor only to find its window. With Gravity.RIGHT and zero
        // offsets, the popup sits against that window's right edge.
        infoPopWindow?.showAtLocation(anchorView, Gravity.RIGHT, 0, 0)
    }
}
