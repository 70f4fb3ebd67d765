/*
 * Turns touch gestures on a player view into play/pause, seeking, screen brightness and music
 * volume changes. The constructor reads the system brightness and music volume and builds a
 * tap/scroll GestureDetector and a pinch ScaleGestureDetector. It then installs one touch listener
 * that feeds every event to the scale detector and single-pointer events to the gesture detector.
 * onDown records the start point and playback position and clears the mode flags, and the first
 * scroll past the threshold picks one mode that later scroll events keep applying. On ACTION_UP
 * the listener reports any pending seek, clears the modes and hides the overlays.
 */
package cn.bralavo.yolescale.video

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.media3.ui.PlayerView

import cn.bralavo.yolescale.R
import cn.bralavo.yolescale.utils.VerticalSeekBar

import com.elvishew.xlog.XLog

import java.util.Formatter
import java.util.Locale

import kotlin.math.roundToInt

import org.slf4j.helpers.Util

class BrightnessController(
    private val activity: Activity,
    view : View,
    playerView : PlayerView,
    private val manager : ExoPlayerManager){

    private var mDownY: Float = 0f
    private var mDownX: Float = 0f
    /**
     * Distance in pixels a finger must move from the down point, on either axis, before a scroll
     * picks a mode.
     */
    private val THRESHOLD = 80f
    /**
     * Playback position captured in onDown, and the base from which seek previews are computed.
     */
    private var mGestureDownPosition: Long = 0
    /**
     * Mode flags: onScroll sets at most one per gesture, and onDown and ACTION_UP clear them.
     */
    private var mChangePosition: Boolean = false
    private var mChangeVolume: Boolean = false
    private var mChangeBrightness: Boolean = false

    /**
     * Invoked on a confirmed single tap; being lateinit, it must be assigned before the first tap
     * or the access throws.
     */
    lateinit var singleTapListen:()->Unit
    /**
     * Receives true while a pinch spreads (scale factor above 1) and false while it closes.
     */
    lateinit var scalePressListen:(Boolean)->Unit

    /**
     * Set only when onLongPressListen is non-null at the long press, and cleared on ACTION_UP.
     */
    var isLongPress:Boolean = false

    var onLongPressListen: ((Boolean) -> Unit)? = null
    /**
     * Receives the final seek target in milliseconds when a horizontal drag ends.
     */
    var seekPositionListen: ((Long) -> Unit)? = null

    private val gestureDetector : GestureDetector
    /**
     * Seek target in milliseconds, recomputed on every horizontal scroll and delivered on
     * ACTION_UP.
     */
    private var mSeekTimePosition: Int = 0
    /**
     * Fractional volume steps summed across scroll events until a whole step can be applied to the
     * stream.
     */
    private var accumulatedOffsetVolume = 0f
    private val seekBar = view.findViewById<VerticalSeekBar>(R.id.seek_bar)
    private val seekVBar = view.findViewById<VerticalSeekBar>(R.id.seek_volume_bar)
    private val positionLayout = view.findViewById<LinearLayout>(R.id.exo_position_ll)
    private val brightness = view.findViewById<LinearLayout>(R.id.brightness_icon)
    private val volumeLayout = view.findViewById<LinearLayout>(R.id.volume_icon)
    private val fastBtn : LinearLayout = view.findViewById(R.id.exo_fast_icon)

    /**
     * True between onScaleBegin and onScaleEnd; long press and scroll do nothing meanwhile.
     */
    var isScaling = false
    /**
     * While true, double tap, long press, scroll and pinch are ignored, but a single tap still
     * fires.
     */
    var isScreenOff = false
    init{
        val scaleDetector : ScaleGestureDetector
        // System brightness on the 0–255 scale, or -1 when the setting cannot be found.
        var brightnessVal : Float = try {
            Settings.System.getInt(activity.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS
            ).toFloat()
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            -1f // 返回无效值
        }

        // 设置屏幕亮度
        val lp = activity.window.attributes
        // Maps 0–255 onto the window's 0..1 range, so 128 gives about 0.5.
        lp.screenBrightness = brightnessVal / 255f
        activity.window.attributes = lp
        // These volume values only seed the volume bar below; the scroll handler reads the stream
        // volume again on every event.
        var audioManager : AudioManager = Util.getAppContext().getSystemService(Context.AUDIO_SERVICE)as AudioManager
        val currentVolumeVal = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        gestureDetector = GestureDetector(activity,object : GestureDetector.SimpleOnGestureListener(){
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if(isScreenOff)
                    return true
                if(playerView.player?.isPlaying == true)
                    playerView.player?.pause()
                else
                    playerView.player?.playWhenReady = true
                return true
            }

            // Returning true lets the detector deliver the later scroll, long-press and tap
            // callbacks, and clearing the flags here starts each gesture with no mode chosen.
            override fun onDown(e: MotionEvent): Boolean {
                mDownX = e.x
                mDownY = e.y
                mGestureDownPosition = manager.getVideoProgress()
                mChangePosition = false
                mChangeVolume = false
                mChangeBrightness = false
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                if(isScreenOff || isScaling)
                    return
                // The long-press mode is entered only when a listener is set; otherwise
                // isLongPress stays false and the fast icon stays hidden.
                onLongPressListen?.apply {
                    isLongPress = true
                    fastBtn.visibility = View.VISIBLE
                    this(true)
                }
                super.onLongPress(e)
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if(isScreenOff || isScaling)
                    return true
                var x = e2.x
                var y = e2.y
                var absX = Math.abs(x - mDownX)
                var absY = Math.abs(y - mDownY)
                val maxScreenWidth: Int = activity.resources.displayMetrics.widthPixels
                val maxScreenHeight: Int = activity.resources.displayMetrics.heightPixels
                // Ignore gestures that start inside the status bar area
                val statusBarId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
                // Falls back to 32 pixels when the platform dimension cannot be looked up.
                val statusBarHeight = if (statusBarId > 0) activity.resources.getDimensionPixelSize(statusBarId) else 32
                if(mDownY<statusBarHeight)
                    return true
                // The mode is chosen once per gesture. Horizontal movement at the threshold wins.
                // Otherwise a vertical drag starting in the left quarter adjusts brightness and
                // one in the right quarter adjusts volume. In the middle half no mode is set, and
                // the test repeats on the next event. For example, with width 1080, a drag from
                // x=200 (below 270) moving 100 px vertically selects brightness.
                if(mChangePosition == false && mChangeVolume == false && mChangeBrightness == false){
                    if(absX>THRESHOLD || absY>THRESHOLD){
                        if(absX>=THRESHOLD)
                            mChangePosition = true
                        else{
                            if(mDownX<maxScreenWidth/4)
                                mChangeBrightness = true
                            else if(mDownX>3*maxScreenWidth/4)
                                mChangeVolume = true
                        }
                    }
                }
                if(mChangePosition){
                    positionLayout.visibility = View.VISIBLE
                    // Clamps both divisors to at least 1, so a zero width or a zero or negative
                    // duration cannot divide by zero.
                    val width = if(maxScreenWidth < 1)1 else maxScreenWidth
                    val dur = manager.exoPlayer.getDuration()
                    val duration = (if(dur < 1)1 else dur).toInt()
                    // Full screen width equals 0.6 of the duration: with duration 600000, width
                    // 1000 and a drag of +500 px from 100000, this gives 100000 + 0.6*500*600 =
                    // 280000.
                    mSeekTimePosition = (mGestureDownPosition + 0.6f * (x-mDownX) * duration / width).roundToInt()
                    // Blends 70% start with 30% of that raw target, giving 70000 + 84000 = 154000,
                    // so a net 0.18 of the duration per screen width; only the upper end is
                    // capped.
                    mSeekTimePosition = (mGestureDownPosition * 0.7f + mSeekTimePosition * 0.3f).toInt().coerceAtMost(duration)
                    val seekTimeStr = stringForTime(mSeekTimePosition)
                    val totalTimeStr = stringForTime(duration)
                    // The icon follows the drag direction relative to the down point, not the last
                    // event.
                    val iconRes = if(x - mDownX > 0) R.drawable.baseline_fast_forward_24 else R.drawable.baseline_reset_icon
                    positionLayout.findViewById<ImageView>(R.id.exo_position_icon).setImageResource(iconRes)
                    positionLayout.findViewById<TextView>(R.id.exo_position_time).setText(
                        "$seekTimeStr / $totalTimeStr"
                    )
                    return true
                }
                if(mChangeBrightness){
                    brightness.visibility = View.VISIBLE
                    val window = activity.window
                    val attributes: WindowManager.LayoutParams = window.attributes
                    // distanceY is the previous y minus the current y, so dragging up brightens,
                    // each pixel adding 2/765 ≈ 0.0026 before clamping to 0.01..1.
                    attributes.screenBrightness +=  2*distanceY/3/255f
                    if(attributes.screenBrightness > 1f)
                        attributes.screenBrightness = 1f
                    else if(attributes.screenBrightness < 0.01)
                        attributes.screenBrightness = 0.01f
                    seekBar.onChangeProgress(attributes.screenBrightness)
                    window.attributes = attributes
                    return true
                }
                if(mChangeVolume){
                    volumeLayout.visibility = View.VISIBLE
                    // A drag across the shorter screen side spans the whole volume range; this
                    // uses maxVolume read in init.
                    val deltaVolume = (distanceY / Math.min(maxScreenWidth,maxScreenHeight)) * maxVolume
                    var audioManager : AudioManager = Util.getAppContext().getSystemService(Context.AUDIO_SERVICE)as AudioManager
                    val currentVolumeVal = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    accumulatedOffsetVolume += deltaVolume
                    val newPos = currentVolumeVal + accumulatedOffsetVolume
                    // The bar shows the current volume plus the pending fraction, clamped to 0..1.
                    val progress: Float = if (newPos > maxVolume) 1f else if (newPos < 0) 0f else newPos / maxVolume
                    seekVBar.onChangeProgress(progress)
                    // The stream changes only in whole steps: an accumulated 1.7 sets the volume
                    // one step higher and the reset drops the 0.7 remainder.
                    if (Math.abs(accumulatedOffsetVolume) >= 1f) {
                        val targetVolume = (currentVolumeVal + accumulatedOffsetVolume.toInt()).let {
                            if (it > maxVolume) maxVolume else if (newPos < 0) 0 else it
                        }
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0)
                        accumulatedOffsetVolume = 0f // Reset after adjustment
                    }
                }
                return true
            }

            // Fires only after the double-tap timeout passes, so a double tap does not also
            // trigger it.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                singleTapListen.invoke()
                return true
            }
        })
        // onScale runs repeatedly during one pinch, so scalePressListen can be called many times
        // per gesture, each call carrying only the direction.
        scaleDetector = ScaleGestureDetector(activity,object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
                val scaleFactor = scaleGestureDetector.scaleFactor
                if(isScreenOff)
                    return true
                if (scaleFactor > 1) {
                    // 放大操作
                    XLog.tag("Player Blur").i("放大操作")
                    scalePressListen.invoke(true)
                } else if (scaleFactor < 1) {
                    // 缩小操作
                    XLog.tag("Player Blur").i("缩小操作")
                    scalePressListen.invoke(false)
                }
                return true
            }

            override fun onScaleBegin(scaleGestureDetector: ScaleGestureDetector): Boolean {
                isScaling = true
                return true
            }

            override fun onScaleEnd(scaleGestureDetector: ScaleGestureDetector) {
                isScaling = false
            }
        })
        // Overlays start hidden, and the bars start at the current brightness and volume with
        // their change listeners set to null.
        brightness.visibility= View.GONE
        seekBar.onChangeProgress(activity.window.attributes.screenBrightness)
        seekBar.setOnSeekBarChangeListener(null)
        volumeLayout.visibility= View.GONE
        seekVBar.onChangeProgress(currentVolumeVal.toFloat() / maxVolume)
        seekVBar.setOnSeekBarChangeListener(null)
        positionLayout.visibility = View.GONE
        // The scale detector gets every event so it can track both fingers. The gesture detector
        // gets only single-pointer events, so a pinch does not also scroll or tap. Every path
        // returns true, so the view consumes all touches.
        playerView.setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
            if (event.pointerCount == 1) {
                gestureDetector.onTouchEvent(event)
            }
            if (event.action == MotionEvent.ACTION_UP) {
                // Cleanup runs only when a mode or long press was active, and the seek is reported
                // before its flag is cleared.
                if(isLongPress || mChangePosition || mChangeVolume || mChangeBrightness){
                    isLongPress = false
                    if(mChangePosition){
                        seekPositionListen?.invoke(mSeekTimePosition.toLong())
                    }
                    mChangePosition = false
                    mChangeVolume = false
                    mChangeBrightness = false
                    positionLayout.visibility = View.GONE
                    brightness.visibility = View.GONE
                    volumeLayout.visibility = View.GONE
                    // With no long-press listener set, control falls through to the final true,
                    // which gives the same result.
                    onLongPressListen?.apply {
                        this(false)
                        fastBtn.visibility = View.GONE
                        return@setOnTouchListener true
                    }
                }
            }
            true
        }
    }
    companion object {
        /**
         * Zero, negative and values of 24 hours or more give "00:00"; 3725000 ms gives "1:02:05"
         * and 65000 gives "01:05".
         */
        @JvmStatic
        fun stringForTime(timeMs: Int): String {
            var mFormatter : Formatter
            var mFormatBuilder : StringBuilder
            if (timeMs <= 0 || timeMs >= 24 * 60 * 60 * 1000) {
                return "00:00"
            }
            val totalSeconds = timeMs / 1000
            val seconds = totalSeconds % 60
            val minutes = (totalSeconds / 60) % 60
            val hours = totalSeconds / 3600
            mFormatBuilder = StringBuilder()
            // A fresh builder per call, because Formatter appends to its builder.
            mFormatter = Formatter(mFormatBuilder, Locale.getDefault())
            return if (hours > 0) {
                mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
            } else {
                mFormatter.format("%02d:%02d", minutes, seconds).toString()
            }
        }
    }
}
