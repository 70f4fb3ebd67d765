/*
 * Wraps newer framework calls as static methods: rounded display corners from window insets,
 * media-metrics builders for playback, errors and track changes, a context-bound MediaRecorder,
 * expedited jobs and surface transactions applied on draw. @JvmStatic lets Java callers reach each
 * one as a plain static method.
 */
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
    fun setPlaybackType(builder: PlaybackMetrics.Builder, playbackType: Int) {
        builder.setPlaybackType(playbackType)
    }

    @JvmStatic
    fun setTrackLanguageRegion(builder: TrackChangeEvent.Builder, languageRegion: String) {
        builder.setLanguageRegion(languageRegion)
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
        // Always marks the job expedited; there is no way to pass false.
        builder.setExpedited(true)
    }

    @JvmStatic
    fun setPlaybackStreamType(builder: PlaybackMetrics.Builder, streamType: Int) {
        builder.setStreamType(streamType)
    }

    @JvmStatic
    fun setPlaybackMediaDuration(builder: PlaybackMetrics.Builder, durationMillis: Long) {
        builder.setMediaDurationMillis(durationMillis)
    }

    @JvmStatic
    fun clearTrackState(builder: TrackChangeEvent.Builder) {
        // Records the track as turned off, with no other track fields set here.
        builder.setTrackState(TrackChangeEvent.TRACK_STATE_OFF)
    }

    @JvmStatic
    fun setTrackVideoFrameRate(builder: TrackChangeEvent.Builder, frameRate: Float) {
        builder.setVideoFrameRate(frameRate)
    }

    @JvmStatic
    fun setTrackAudioSampleRate(builder: TrackChangeEvent.Builder, sampleRate: Int) {
        builder.setAudioSampleRate(sampleRate)
    }

    @JvmStatic
    fun setTrackLanguage(builder: TrackChangeEvent.Builder, language: String) {
        builder.setLanguage(language)
    }

    @JvmStatic
    fun applySurfaceTransactionOnDraw(attachedSurfaceControl: AttachedSurfaceControl, transaction: SurfaceControl.Transaction) {
        // The transaction is applied together with the next frame drawn for this surface.
        attachedSurfaceControl.applyTransactionOnDraw(transaction)
    }

    @JvmStatic
    fun isLogSessionNone(logSessionId: LogSessionId) = logSessionId == LogSessionId.LOG_SESSION_ID_NONE
}
