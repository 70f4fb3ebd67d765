/*
 * Builds and shows a focusable popup menu from the exo_player_more_pop layout. The context field
 * must be set before init is called. init inflates the view, wraps it in a PopupWindow and sizes
 * it. Until init has run the window is null, so displaymorePopWindow shows nothing.
 */
package cn.bralavo.yolescale.video

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.constraintlayout.widget.ConstraintLayout

import cn.bralavo.yolescale.R

import kotlin.math.min

class MorePlayPopWindow {
    var morePopWindow: PopupWindow? = null
    var moreView: ConstraintLayout?=null
    lateinit var context: Context

    /**
     * Measures the view without constraints, then sets the width to its natural width plus 300 px,
     * capped at half the screen width. On a 1080 px wide screen, a 400 px view gives min(700, 540)
     * = 540. The height is set to MATCH_PARENT.
     */
    private fun updateSettingsWindowSize() {

        moreView?.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )

        val screenWidth = context.resources.displayMetrics.widthPixels
        val screenHeight = context.resources.displayMetrics.heightPixels

        val maxWidth = screenWidth / 2
        moreView?.measuredWidth
            ?.let { callWidth ->
                morePopWindow!!.width = min((callWidth + 300).toDouble(), maxWidth.toDouble()).toInt()
            }

        moreView?.measuredHeight
            ?.let { callHeight ->
                morePopWindow!!.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
    }

    fun displaymorePopWindow(anchorView:View){
        morePopWindow?.showAtLocation(anchorView,Gravity.RIGHT ,0, 0)
    }


    fun init(){
        /*
   初始化更多弹出菜单
   */

            moreView = LayoutInflater.from(context).inflate(R.layout.exo_player_more_pop, null) as ConstraintLayout
            morePopWindow = PopupWindow(moreView, LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT, true)

        updateSettingsWindowSize()
    }
    lateinit var selectedListen:(Int)->Unit

}
