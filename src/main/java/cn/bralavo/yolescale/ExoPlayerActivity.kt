/*
 * Runs one player screen whose public fields are shared state, read and changed by the
 * ExoPlayerActivity* helper classes. onCreate binds views, builds the one ExoPlayerManager,
 * attaches numbered callbacks and click listeners, and registers channel handlers. Playback starts
 * only when a "playVideo" call arrives: onPlayVideo loads the video, then initTitle, initPopWindow
 * and initAudioAndCcPopWindow rebuild the screen for it. Progress updates run only from onResume
 * to onPause. onDestroy unregisters this instance's handlers and releases the player.
 */
package cn.bralavo.yolescale

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import cn.bralavo.yolescale.utils.MethodChannelManager
import cn.bralavo.yolescale.video.AudioInformation
import cn.bralavo.yolescale.video.AudioTrackPopWindow
import cn.bralavo.yolescale.video.BrightnessController
import cn.bralavo.yolescale.video.CcSubTitlePopWindow
import cn.bralavo.yolescale.video.ExoPlayerInfoPopWindow
import cn.bralavo.yolescale.video.ExoPlayerManager
import cn.bralavo.yolescale.video.MediaInfo
import cn.bralavo.yolescale.video.MorePlayPopWindow
import cn.bralavo.yolescale.video.PlaybackSpeedPopWindow
import cn.bralavo.yolescale.video.TrackInformation
import cn.bralavo.yolescale.video.UUidSelectedTVPopWindow
import cn.bralavo.yolescale.video.VideoServiceInfo
import cn.bralavo.yolescale.video.VideoSizePopWindow
import cn.bralavo.yolescale.video.VideoUrlEntity
import cn.bralavo.yolescale.video.toMediaInfoList
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The player screen. Flutter opens it with "openPlayer" and then drives it over the channel:
 * "playVideo" (a map keyed by VideoUrlEntity's property names, plus "uuidTvList", the autoplay
 * list as TrackInformation maps), "getVideoProgress", "getPlaySessionId", "replaceVideoPort" and
 * "setVideoServiceInfo". The listeners and handlers are the ExoPlayerActivity* classes.
 */
@UnstableApi
class ExoPlayerActivity : AppCompatActivity() {
    /**
     * Assigned once in onCreate; the action with id 2 builds a new manager on every call, so this
     * reference is the only one to use.
     */
    lateinit var manger: ExoPlayerManager
    /**
     * Reassigned from manger.exoPlayer when the manager swaps players (port replacement, later
     * playVideo calls), and playerView is rebound each time.
     */
    lateinit var player: ExoPlayer
    lateinit var playerView: PlayerView
    lateinit var controller: BrightnessController

    /**
     * Replaced by every onPlayVideo; until the first "playVideo" it is an empty entity, and every
     * init* method reads it.
     */
    var videoUrlEntity = VideoUrlEntity()
    var videoServiceInfo = VideoServiceInfo()
    /**
     * Read through the manager each time; initPopWindow falls back to its first entry, so it must
     * be non-empty when no size track is selected.
     */
    val bList: List<String> get() = manger.bList

    /**
     * Saved from the old player before a swap and applied to the new one, so the rate survives
     * port replacement and later playVideo calls.
     */
    var speed = 1f
    /**
     * Copied into the next video's selected level when onPlayVideo runs with isNext.
     */
    var level = 0
    var seekSecond = 0L
    /** Where each video (by uuid) was left, in whole seconds. */
    val uuidSecondNativeMap = HashMap<String, String>()
    /**
     * A new random UUID per onPlayVideo; "getPlaySessionId" answers with it only while playing.
     */
    var playSessionId = ""
    var audioSelected = ""
    var ccSelected = ""
    /**
     * Counts consecutive stats reports with speed_generate below 1.0; cleared on port replacement
     * and after the warning toast.
     */
    var continuousLowCount = 0
    /**
     * Once true, stats reports run no more quality checks until "replaceVideoPort" clears it.
     */
    var isErrorToast = false
    var isScreenOff = false
    var isAutoBroadcasting = false
    var isClosedBlur = false
    var isFirstOriginTrack = true
    /**
     * Gates "replaceVideoPort"; onPlayVideo sets it per video.
     */
    var isReplacePlayer = false
    /**
     * True until the first "playVideo", which takes the full setup path; later calls rebind the
     * player first.
     */
    var isWaitInit = true
    var isUpdatingProgress = false
    var job: Job? = null
    /**
     * Created in onResume and cancelled in onPause, so progress updates never run while paused.
     */
    private var progressJob: Job? = null

    lateinit var rootView: View
    lateinit var screenL: View
    lateinit var proxyL: View
    lateinit var videoImage: ImageView
    lateinit var blurLinearLayout: LinearLayout
    lateinit var blurText: TextView
    lateinit var videoSizeTextView: TextView
    lateinit var ccView: View
    lateinit var trackView: View
    lateinit var uuidView: View
    lateinit var dlnaView: View

    /**
     * The popups live as long as the activity; the init* methods refill them for each video.
     */
    val uuidWindow = UUidSelectedTVPopWindow()
    val videoSizePopWindow = VideoSizePopWindow()
    val audioTrackPopWindow = AudioTrackPopWindow()
    val ccSubTitlePopWindow = CcSubTitlePopWindow()
    val playbackSpeedPopWindow = PlaybackSpeedPopWindow()
    val morePlayPopWindow = MorePlayPopWindow()
    val exoPlayerInfoPopWindow = ExoPlayerInfoPopWindow()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)
        rootView = findViewById(android.R.id.content)
        playerView = findViewById(R.id.player_view)
        screenL = findViewById(R.id.exo_screen_l)
        proxyL = findViewById(R.id.exo_proxy)
        videoImage = findViewById(R.id.exo_video_image)
        blurLinearLayout = findViewById(R.id.exo_blur)
        blurText = findViewById(R.id.exo_blur_text)
        videoSizeTextView = findViewById(R.id.exo_video_size)
        ccView = findViewById(R.id.exo_cc)
        trackView = findViewById(R.id.exo_track)
        uuidView = findViewById(R.id.exo_uuid)
        dlnaView = findViewById(R.id.exo_dlna)

        // The only place the manager is created.
        manger = ExoPlayerActivityAction(this, 2).invoke() as ExoPlayerManager
        // Each listener is an ExoPlayerActivityCallback whose id picks its behaviour, so these
        // numbers are the contract with that class.
        manger.screenLListen = ExoPlayerActivityCallback(this, 0)
        manger.selectedListen = ExoPlayerActivityCallback(this, 1)
        manger.stallListen = ExoPlayerActivityCallback(this, 2)
        manger.trackListen = ExoPlayerActivityCallback(this, 3)
        manger.barListen = ExoPlayerActivityCallback(this, 4)
        manger.ccListen = ExoPlayerActivityCallback(this, 5)
        manger.proxyListen = ExoPlayerActivityCallback(this, 12)
        manger.audioSessionListen = { ExoPlayerActivityFunction(0).invoke(it) }
        // Taken after the manager exists and bound to the view so the visible player is the
        // manager's.
        player = manger.exoPlayer
        playerView.player = player

        controller = BrightnessController(this, rootView, playerView, manger)
        controller.seekPositionListen = ExoPlayerActivityCallback(this, 6)
        controller.onLongPressListen = ExoPlayerActivityCallback(this, 7)
        controller.scalePressListen = ExoPlayerActivityCallback(this, 8)
        // Action 1 toggles the screenL overlay while the screen is off, otherwise the player
        // controller.
        controller.singleTapListen = { ExoPlayerActivityAction(this, 1).invoke() }

        // Ids 0–2 and 10–18 go to ExoPlayerActivityClickListener; initPopWindow uses 3–9 for the
        // more-menu rows, so the two sets must not overlap.
        val clicks = mapOf(
            blurText to 0, findViewById<View>(R.id.exo_back) to 1, findViewById<View>(R.id.exo_playback_speed) to 2,
            videoSizeTextView to 10, dlnaView to 11, findViewById<View>(R.id.exo_more) to 12, uuidView to 13,
            findViewById<View>(R.id.exo_screen_off) to 14, trackView to 15, ccView to 16,
            findViewById<View>(R.id.exo_blur_close) to 17, screenL to 18
        )
        clicks.forEach { (view, id) -> view.setOnClickListener(ExoPlayerActivityClickListener(this, id)) }

        isAutoBroadcasting = prefs.getBoolean("isAutoBroadcasting", false)
        // The map is shared and keyed by method name, so a later player screen overwrites these
        // entries.
        val handlers = MethodChannelManager.methodHandlers
        handlers["replaceVideoPort"] = ExoPlayerActivityChannelHandler(this, 0)
        handlers["getPlaySessionId"] = ExoPlayerActivityChannelHandler(this, 1)
        handlers["getVideoProgress"] = ExoPlayerActivityChannelHandler(this, 2)
        handlers["playVideo"] = ExoPlayerActivityChannelHandler(this, 3)
        handlers["setVideoServiceInfo"] = ExoPlayerActivityChannelHandler(this, 4)
    }

    override fun onResume() {
        super.onResume()
        // A fresh Main-thread scope per resume; only this job is kept, for cancelling in onPause.
        progressJob = CoroutineScope(Dispatchers.Main).launch { startProgressUpdate(this) }
    }

    override fun onPause() {
        super.onPause()
        progressJob?.cancel()
        // Action 0 pauses unless the player is idle and tolerates a player not yet set.
        ExoPlayerActivityAction(this, 0).invoke()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes only handlers bound to this instance, so entries a newer player screen
        // registered stay in place.
        MethodChannelManager.methodHandlers.values.removeAll { it is ExoPlayerActivityChannelHandler && it.activity === this }
        job?.cancel()
        manger.stop()
        // Release follows stop; this player cannot be used afterwards.
        manger.exoPlayer.release()
    }

    /**
     * Decodes the video Flutter sent and hands it to the manager. A video starts where it was last
     * left; a later one (isNext) keeps the quality level of the one before.
     */
    fun onPlayVideo(arguments: Map<String, Any?>?, isNext: Boolean) {
        val gson = Gson()
        // The map is turned into JSON and back to fill VideoUrlEntity by property name; null
        // arguments become "null", which decodes to null, so an empty entity is used.
        videoUrlEntity = gson.fromJson(gson.toJson(arguments), VideoUrlEntity::class.java) ?: VideoUrlEntity()
        // A missing "uuidTvList" decodes to null and leaves the autoplay list empty.
        uuidWindow.uuidList = gson.fromJson(gson.toJson(arguments?.get("uuidTvList")), Array<TrackInformation>::class.java)?.toList() ?: listOf()
        if (isNext) videoUrlEntity.selectedVideoPlay.level = level
        playSessionId = UUID.randomUUID().toString()
        isFirstOriginTrack = true
        // An offline video has no port to replace.
        isReplacePlayer = videoUrlEntity.offlinePath.isEmpty()
        // Resumes at this uuid's saved value; a missing or non-numeric entry starts at 0.
        manger.position = uuidSecondNativeMap[videoUrlEntity.uuid]?.toLongOrNull() ?: 0L
        manger.videoUrlEntity = videoUrlEntity
        // The entity and start position are assigned first, so this call runs with the new video's
        // values.
        manger.preparePlayerUrl(false, 0)
    }

    fun initTitle() {
        findViewById<TextView>(R.id.exo_title).text = videoUrlEntity.title
    }

    /** The autoplay list, resolution, speed and more menus. */
    fun initPopWindow() {
        uuidWindow.context = this
        // A row is selected when its first url equals the current uuid; a row with no url is never
        // selected.
        uuidWindow.uuidList.forEach { it.isSelected = it.url.firstOrNull() == videoUrlEntity.uuid }
        uuidWindow.selectedListen = ExoPlayerActivityCallback(this, 11)
        uuidWindow.init()
        uuidWindow.uuidWindow?.setOnDismissListener(ExoPlayerActivityDismissListener(this, 0))

        videoSizePopWindow.context = this
        videoSizePopWindow.sizeTracks = videoUrlEntity.uuidList.map {
            // One size track per uuidList entry, selected when its level equals the chosen level.
            TrackInformation(it.level, it.blurTitle, prefers = it.prefers).apply { isSelected = it.level == videoUrlEntity.selectedVideoPlay.level }
        }.toMutableList()
        // Shows the selected track's name, or bList's first entry when none matches.
        videoSizeTextView.text = videoSizePopWindow.sizeTracks.firstOrNull { it.isSelected }?.trackName ?: bList.first()
        videoSizePopWindow.sizeListen = ExoPlayerActivityCallback(this, 10)
        videoSizePopWindow.init()
        videoSizePopWindow.settingsWindow?.setOnDismissListener(ExoPlayerActivityDismissListener(this, 1))

        playbackSpeedPopWindow.context = this
        playbackSpeedPopWindow.sizeListen = ExoPlayerActivityCallback(this, 9)
        playbackSpeedPopWindow.init()
        playbackSpeedPopWindow.settingsWindow?.setOnDismissListener(ExoPlayerActivityDismissListener(this, 4))

        morePlayPopWindow.context = this
        morePlayPopWindow.init()
        morePlayPopWindow.morePopWindow?.setOnDismissListener(ExoPlayerActivityDismissListener(this, 5))
        val rows = mapOf(
            R.id.exo_more_cc to 3, R.id.exo_more_screen_off to 4, R.id.exo_more_speed to 5, R.id.exo_more_auto_broadcasting to 6,
            R.id.exo_more_info to 7, R.id.exo_more_size to 8, R.id.exo_more_audio to 9
        )
        // The menu's view exists only after init(), which is why the rows are wired here.
        rows.forEach { (row, id) -> morePlayPopWindow.moreView!!.findViewById<View>(row).setOnClickListener(ExoPlayerActivityClickListener(this, id)) }
    }

    /** The audio and subtitle menus, from the streams the server lists for this video. */
    fun initAudioAndCcPopWindow() {
        val sector = videoUrlEntity.videoPlaySectorEntity
        val selected = videoUrlEntity.selectedVideoPlay
        audioTrackPopWindow.context = this
        audioTrackPopWindow.audioList = sector.audio_infos.map {
            // Selection matches on audio_index, not language, so two streams with the same
            // language stay distinct.
            AudioInformation(audioLang = it.audio_lang, audio = it).apply { isSelected = it.audio_index == selected.audioInfos.audio_index }
        }
        audioTrackPopWindow.audioListen = ExoPlayerActivityCallback(this, 13)
        audioTrackPopWindow.init()
        audioTrackPopWindow.audioTrackWindow?.setOnDismissListener(ExoPlayerActivityDismissListener(this, 2))

        ccSubTitlePopWindow.context = this
        ccSubTitlePopWindow.ccSubTitleList = sector.subtitle_infos.map {
            AudioInformation(subtitleLang = it.subtitle_lang, subtitleInfo = it).apply { isSelected = it.subtitle_index == selected.subtitleInfos.subtitle_index }
        }
        ccSubTitlePopWindow.ccSubTitleListen = ExoPlayerActivityCallback(this, 14)
        ccSubTitlePopWindow.init()
        ccSubTitlePopWindow.ccSubTitleWindow?.setOnDismissListener(ExoPlayerActivityDismissListener(this, 3))
        // Runs after both lists are set, since visibility depends on their sizes.
        visTrackAndCc()
    }

    /** Fills the info popup's list (the adapter keeps the same list): server stats, then the video stream. */
    fun initVideoPlayInfoPopWindow() {
        exoPlayerInfoPopWindow.context = this
        (exoPlayerInfoPopWindow.infoList as MutableList<MediaInfo>).apply {
            clear()
            add(MediaInfo("Service", "", true))
            addAll(videoServiceInfo.toMediaInfoList())
            // Only the first video stream is listed; with none, the section is left out.
            videoUrlEntity.videoPlaySectorEntity.video_infos.firstOrNull()?.let {
                add(MediaInfo("Video", "", true))
                addAll(it.toMediaInfoList())
            }
        }
    }

    /** The audio and subtitle buttons show only when there is a choice. */
    fun visTrackAndCc() {
        // A single or empty list hides the button, because there is nothing to pick.
        trackView.visibility = if (audioTrackPopWindow.audioList.size > 1) View.VISIBLE else View.GONE
        ccView.visibility = if (ccSubTitlePopWindow.ccSubTitleList.size > 1) View.VISIBLE else View.GONE
    }

    /** Takes the next lower resolution that the quality notice offers. */
    fun blurTextClick() {
        blurLinearLayout.visibility = View.GONE
        // The selected row's index, plus one, picks the next size track: selected at 0 picks
        // sizeTracks[1]; with none selected, -1 picks sizeTracks[0].
        val index = videoSizePopWindow.settingsAdapter.tracks.indexOfFirst { it.isSelected }
        videoSizePopWindow.sizeListen(videoSizePopWindow.sizeTracks[index + 1].trackIndex)
    }

    /** In origin playback the player's own tracks follow the chosen audio and subtitle languages. */
    fun switchAudioAndCcOrigin() {
        // An empty selection becomes null, which clears that language preference instead of asking
        // for "".
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(audioSelected.ifEmpty { null })
            .setPreferredTextLanguage(ccSelected.ifEmpty { null })
            .build()
    }

    fun switchOriginAudioTrack(info: AudioInformation) {
        // Origin playback keeps only the language; the stored choice is applied through the
        // player's track parameters.
        audioSelected = info.audioLang
        switchAudioAndCcOrigin()
    }

    fun switchOriginSubtitleTrack(info: AudioInformation) {
        ccSelected = info.subtitleLang
        switchAudioAndCcOrigin()
    }

    companion object {
        /** null gives "". */
        fun toEmptyStr(value: String?): String = value ?: ""
    }
}
