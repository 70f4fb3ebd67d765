package cn.bralavo.yolescale

import android.app.job.JobInfo
import android.content.Context
import android.media.MediaRecorder
import android.media.metrics.LogSessionId
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.TrackChangeEvent
import android.view.AttachedSurfaceControl
import android.view.RoundedCorner
import android.view.SurfaceControl
import android.view.WindowInsets

/**
 * Each member forwards to exactly one framework call and adds no API-level check, so callers must
 * check that the running platform has the called method before calling it.
 */
object PlatformApiCalls {
    @JvmStatic
    fun getTopRightRoundedCorner(windowInsets: WindowInsets) = windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT)

    @JvmStatic
    fun setPlaybackType(builder: PlaybackMetrics.Builder, i: Int) {
        builder.setPlaybackType(i)
    }

    @JvmStatic
    fun setTrackLanguageRegion(builder: TrackChangeEvent.Builder, str: String) {
        builder.setLanguageRegion(str)
    }

    @JvmStatic
    fun createMediaRecorder(context: Context) = MediaRecorder(context)

    @JvmStatic
    fun createPlaybackErrorEventBuilder() = PlaybackErrorEvent.Builder()

    @JvmStatic
    fun createPlaybackMetricsBuilder() = PlaybackMetrics.Builder()

    @JvmStatic
    fun getTopLeftRoundedCorner(windowInsets: WindowInsets) = windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT)

    @JvmStatic
    fun setJobExpedited(builder: JobInfo.Builder) {
        builder.setExpedited(true)
    }

    @JvmStatic
    fun setPlaybackStreamType(builder: PlaybackMetrics.Builder, i: Int) {
        builder.setStreamType(i)
    }

    @JvmStatic
    fun setPlaybackMediaDuration(builder: PlaybackMetrics.Builder, j: Long) {
        builder.setMediaDurationMillis(j)
    }

    @JvmStatic
    fun clearTrackState(builder: TrackChangeEvent.Builder) {
        builder.setTrackState(0)
    }

    @JvmStatic
    fun setTrackVideoFrameRate(builder: TrackChangeEvent.Builder, f: Float) {
        builder.setVideoFrameRate(f)
    }

    @JvmStatic
    fun setTrackAudioSampleRate(builder: TrackChangeEvent.Builder, i: Int) {
        builder.setAudioSampleRate(i)
    }

    @JvmStatic
    fun setTrackLanguage(builder: TrackChangeEvent.Builder, str: String) {
        builder.setLanguage(str)
    }

    @JvmStatic
    fun applySurfaceTransactionOnDraw(attachedSurfaceControl: AttachedSurfaceControl, transaction: SurfaceControl.Transaction) {
        attachedSurfaceControl.applyTransactionOnDraw(transaction)
    }

    @JvmStatic
    fun isLogSessionNone(logSessionId: LogSessionId) = logSessionId == LogSessionId.LOG_SESSION_ID_NONE
}
