/*
 * Draws a SeekBar upright: measuring and sizing swap width and height, and drawing turns the
 * canvas by -90 degrees, so the bar runs along the view's height. Touch sets progress only on
 * release, with the top as max.
 */
package cn.bralavo.yolescale.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatSeekBar

/**
 * @Description SeekBar竖选
 */
class VerticalSeekBar(context: Context, attrs: AttributeSet?):AppCompatSeekBar(context, attrs) {

    fun onChangeProgress(value: Float) {
        val newProgress = (value * max).toInt()
        progress = newProgress
        // Passes the sides swapped, as onSizeChanged below does, so the thumb is placed again for
        // the new progress.
        super.onSizeChanged(height,width,0,0)
    }

    override fun onDraw(c: Canvas) {
        c.rotate(-90F)
        c.translate(-height.toFloat(),0F)
        super.onDraw(c)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec,widthMeasureSpec)
        setMeasuredDimension(measuredHeight,measuredWidth)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h,w,oldh,oldw)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if(!isEnabled) return false
        when(event.action) {
            MotionEvent.ACTION_UP -> {
                // With max 100 and height 200, a release at y = 50 gives 100 - 25 = 75.
                progress = max - (max*event.y/height).toInt()
                super.onSizeChanged(height,width,0,0)
            }
        }
        return true
    }


}
