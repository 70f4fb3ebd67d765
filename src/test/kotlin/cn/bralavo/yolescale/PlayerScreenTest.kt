package cn.bralavo.yolescale

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import androidx.media3.ui.AspectRatioFrameLayout
import org.junit.Assert.assertFalse
import android.media.MediaFormat
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.media3.common.Player
import cn.bralavo.yolescale.p2pnetwork.NetworkCheckerUtil
import cn.bralavo.yolescale.p2pnetwork.P2pStateHolder
import cn.bralavo.yolescale.video.BlurUuidEntity
import cn.bralavo.yolescale.video.ExoPlayerManager
import cn.bralavo.yolescale.video.SelectedVideoPlay
import cn.bralavo.yolescale.video.VideoInfo
import cn.bralavo.yolescale.video.VideoPlaySectorEntity
import cn.bralavo.yolescale.video.VideoPrefer
import cn.bralavo.yolescale.video.VideoUrlEntity
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Media for the player: no decoder takes their audio, so ExoPlayer plays them on its own clock. */
object Media {
    /** [seconds] of 8 kHz mono A-law. */
    fun wav(seconds: Int): ByteArray {
        val data = seconds * 8000
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16)
            putShort(6); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
            put("data".toByteArray()); putInt(data)
        }.array()
    }

    /** About 2 s of AAC-LC stereo 44.1 kHz ADTS frames with empty payloads. */
    val adts: ByteArray = ByteBuffer.allocate(90 * 23).apply {
        repeat(90) { put(byteArrayOf(-1, -15, 0x50, -128, 2, -31, -4)); put(ByteArray(16)) }
    }.array()

    const val PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:20\n#EXTINF:20.0,\nseg0.aac\n#EXT-X-ENDLIST\n"

    /** A HEVC decoder as large as [width] x [height]: what the manager asks of the origin stream. */
    fun hevcDecoder(width: Int, height: Int) = ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("test.hevc.decoder").setIsEncoder(false).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", width, height)).setColorFormats(intArrayOf(21)).build()
        ).build()
    )
}

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(when {
                request.path!!.endsWith(".wav") -> Media.wav(30)
                request.path!!.endsWith(".m3u8") -> Media.PLAYLIST.toByteArray()
                else -> Media.adts
            }))
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val flutter by lazy { FlutterSide() }

    private val networkBefore = NetworkCheckerUtil.current

    @After fun stop() {
        server.shutdown()
        NetworkCheckerUtil.current = networkBefore
        P2pStateHolder._isConnected.set(false)
    }

    /** Flutter opens the screen; Android starts the activity it asked for. */
    private fun openPlayer(): ActivityController<ExoPlayerActivity> {
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 100)
        flutter.call("openPlayer")
        return Robolectric.buildActivity(ExoPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /** Flutter sends the video; the player answers nothing to this call. */
    private fun play(video: Map<String, Any?>) = flutter.dart.deliver(MainActivity.CHANNEL, "playVideo", video)

    /** Lets the clock run in small steps until [done]. */
    private fun runUntil(done: () -> Boolean) = FlutterSide.waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done()
    }

    /** Waits until the player plays [path]. */
    private fun ExoPlayerActivity.plays(path: String) = runUntil {
        player.currentMediaItem?.localConfiguration?.uri?.path == path && player.playbackState == Player.STATE_READY && player.isPlaying
    }

    private fun network(transport: Int, p2p: Boolean = false) {
        NetworkCheckerUtil.current = ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addTransportType(transport) }
        P2pStateHolder._isConnected.set(p2p)
    }

    private fun requests() = generateSequence { server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS)?.path }.toList()

    private fun networkVideo(wiFiQuality: String) = mapOf(
        "title" to "Net", "uuid" to "u2", "wiFiQuality" to wiFiQuality,
        "selectedVideoPlay" to mapOf("apiUrl" to server.url("/api/video").toString()),
        "videoPlaySectorEntity" to mapOf(
            "session_id" to "s1", "origin_file_url" to "/file/b.wav",
            "video_infos" to listOf(mapOf("codec_name" to "hevc", "width" to 1920, "height" to 1080))
        ),
        "uuidList" to listOf(
            mapOf("blurTitle" to "原画", "level" to 0, "prefers" to listOf(mapOf("option" to "t_origin"))),
            mapOf("blurTitle" to "1080P 高清", "level" to 4, "prefers" to listOf("t_origin", "hls", "remux", "x").map { mapOf("option" to it) }),
            mapOf("blurTitle" to "720P 高清", "level" to 5, "prefers" to listOf("hls", "remux").map { mapOf("option" to it) })
        )
    )

    @Test
    fun playerOpensPlaysReportsProgressAndCloses() {
        Media.hevcDecoder(3840, 2160)
        val activity = openPlayer()
        val screen = activity.get()
        val file = File(app.cacheDir, "a.wav").apply { writeBytes(Media.wav(30)) }
        play(mapOf("offlinePath" to file.path, "title" to "A", "uuid" to "u1"))
        screen.plays(file.path)
        // once ready the cover goes, and Flutter hides its controls and sets up the audio session
        assertEquals(View.GONE, screen.findViewById<View>(R.id.exo_video_cardview).visibility)
        assertEquals(1, flutter.sent("isPlayVisibility").size)
        assertTrue(flutter.sent("initAudioSession").isNotEmpty())

        runUntil { screen.player.currentPosition > 5000 }
        val position = screen.player.currentPosition
        assertTrue(position > 0)
        assertTrue(flutter.call("getVideoProgress").value as Long - position in 0..100)
        assertEquals(screen.playSessionId, flutter.call("getPlaySessionId").value)
        runUntil { flutter.sent("playStateUpdate").isNotEmpty() }
        val update = flutter.sent("playStateUpdate").last() as Map<*, *>
        assertEquals(screen.playSessionId, update["playSessionId"])
        assertTrue(update["currentPosition"] as Long > 0)

        // a network video: on Wi-Fi with quality 720 the 720P entry is chosen, and of its prefers remux;
        // the size label and the size menu's check follow that choice
        network(NetworkCapabilities.TRANSPORT_WIFI)
        play(networkVideo("720"))
        val hls = "/api/video/streaming/s1/play/ts/remux/h264/0/aac/0//master.m3u8"
        screen.plays(hls)
        assertEquals(5, screen.videoUrlEntity.selectedVideoPlay.level)
        assertEquals("720P 高清", screen.videoSizeTextView.text)
        assertEquals(listOf(false, false, true), screen.videoSizePopWindow.settingsAdapter.tracks.map { it.isSelected })
        assertEquals(listOf(hls, hls.replace("master.m3u8", "seg0.aac")), requests())

        // Flutter moves the API to another port: a new player picks up the same position
        val before = screen.player
        val at = screen.player.currentPosition
        assertTrue(flutter.call("replaceVideoPort", hashMapOf("apiUrl" to server.url("/api2/video").toString())).notImplemented)
        assertNotSame(before, screen.player)
        assertEquals(at, screen.player.currentPosition)
        screen.plays(hls.replace("/api/", "/api2/"))

        // the origin file is played directly: a HEVC decoder takes it and quality "raw" picks level 0
        play(networkVideo("raw"))
        screen.plays("/api/file/b.wav")

        screen.findViewById<View>(R.id.exo_back).performClick()
        assertTrue(screen.isFinishing)
        activity.pause().stop().destroy()
        assertTrue(flutter.call("getVideoProgress").notImplemented)
    }

    private var downAt = 0L

    /** One touch event on the player view, [at] ms from now; xy holds x, y of each pointer. */
    private fun ExoPlayerActivity.touch(action: Int, at: Long, vararg xy: Float) {
        val now = SystemClock.uptimeMillis() + at
        if (action == MotionEvent.ACTION_DOWN) downAt = now
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        playerView.dispatchTouchEvent(MotionEvent.obtain(downAt, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    /** A one-finger drag from (x0, y0) to (x1, y1), released; [during] runs before the release. */
    private fun ExoPlayerActivity.drag(x0: Float, y0: Float, x1: Float, y1: Float, during: () -> Unit = {}) {
        touch(MotionEvent.ACTION_DOWN, 0, x0, y0)
        touch(MotionEvent.ACTION_MOVE, 50, x1, y1)
        during()
        touch(MotionEvent.ACTION_UP, 100, x1, y1)
    }

    private fun ExoPlayerActivity.tap(at: Long = 0) {
        touch(MotionEvent.ACTION_DOWN, at, 160f, 200f)
        touch(MotionEvent.ACTION_UP, at + 30, 160f, 200f)
    }

    /** The screen playing 30 s of offline audio, paused at 10 s. */
    private fun pausedAt10s(): ExoPlayerActivity {
        val screen = openPlayer().get()
        val file = File(app.cacheDir, "a.wav").apply { writeBytes(Media.wav(30)) }
        play(mapOf("offlinePath" to file.path))
        screen.plays(file.path)
        screen.player.pause()
        screen.player.seekTo(10_000)
        return screen
    }

    @Test
    fun gesturesToggleControlsPauseSeekAdjustSpeedAndZoom() {
        val screen = pausedAt10s()
        val w = screen.resources.displayMetrics.widthPixels.toFloat()
        val h = screen.resources.displayMetrics.heightPixels.toFloat()
        val pv = screen.playerView

        // a tap shows the controller, the next hides it
        pv.hideController()
        screen.tap()
        runUntil { pv.isControllerFullyVisible }
        screen.tap()
        runUntil { !pv.isControllerFullyVisible }

        // a double tap plays, another pauses
        screen.tap(); screen.tap(100)
        assertTrue(screen.player.playWhenReady)
        screen.tap(300); screen.tap(400)
        assertFalse(screen.player.playWhenReady)

        // half the width to the right from 10 s of 30 s: 0.7 * 10 s + 0.3 * (10 s + 0.6 * 15 s), on release
        screen.drag(w / 8, 200f, w / 8 + w / 2, 200f) {
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.exo_position_ll).visibility)
            assertEquals(10_000, screen.player.currentPosition)
        }
        assertEquals(12_700, screen.player.currentPosition)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.exo_position_ll).visibility)

        // up on the left quarter: brighter by 2/765 a pixel, from the system's 100/255
        screen.drag(w / 8, 300f, w / 8, 100f)
        assertEquals((100 + 200 * 2 / 3f) / 255, screen.window.attributes.screenBrightness, 0.001f)

        // up on the right quarter by half the shorter side: half the music range louder, in whole steps
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        screen.drag(w * 7 / 8, 300f, w * 7 / 8, 300f - minOf(w, h) / 2)
        assertEquals(3 + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // a long press plays at 2x until released
        screen.player.setPlaybackSpeed(1.5f)
        screen.touch(MotionEvent.ACTION_DOWN, 0, 160f, 200f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2f, screen.player.playbackParameters.speed)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.exo_fast_icon).visibility)
        screen.touch(MotionEvent.ACTION_UP, 10, 160f, 200f)
        assertEquals(1.5f, screen.player.playbackParameters.speed)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.exo_fast_icon).visibility)

        // fingers apart: zoom; together: fit
        screen.pinch(w / 2 - 100, w / 2 + 100, 10f, w - 10)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, pv.resizeMode)
        screen.pinch(10f, w - 10, w / 2 - 100, w / 2 + 100)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, pv.resizeMode)
    }

    @Test
    fun offlinePlaylistsArePlayedFromDiskAndNotReplaced() {
        val screen = openPlayer().get()
        val dir = File(app.cacheDir, "v").apply { mkdirs() }
        File(dir, "seg0.aac").writeBytes(Media.adts)
        File(dir, "master.m3u8").writeText(Media.PLAYLIST)
        File(dir, "list.m3u8").writeText(Media.PLAYLIST)
        // the folder's master.m3u8 wins over every network field
        play(networkVideo("1080") + mapOf("offlinePath" to dir.path, "directFileUrl" to server.url("/d.wav").toString()))
        screen.plays(File(dir, "master.m3u8").path)
        play(mapOf("offlinePath" to File(dir, "list.m3u8").path))
        screen.plays(File(dir, "list.m3u8").path)
        assertEquals(0, server.requestCount)

        val before = screen.player
        assertTrue(flutter.call("replaceVideoPort", hashMapOf("apiUrl" to server.url("/api2/video").toString())).notImplemented)
        assertSame(before, screen.player)
    }

    @Test
    fun qualityIsChosenByNetworkAndQualityDictAndPlayedAsPreferred() {
        Media.hevcDecoder(1920, 1080)
        val manager = ExoPlayerManager(app)
        val uuids = listOf(
            BlurUuidEntity("原画", level = 0, prefers = listOf(VideoPrefer(option = "t_origin"))),
            BlurUuidEntity("1080P 高清", level = 4, prefers = listOf(VideoPrefer(option = "hls"))),
            BlurUuidEntity("480P 清晰", level = 6, prefers = listOf(VideoPrefer(option = "hls"))),
            BlurUuidEntity("360P 标清", level = 7)
        )
        fun pick(width: Int = 1920, codec: String = "hevc", range: Int = 0, build: VideoUrlEntity.() -> Unit): SelectedVideoPlay {
            manager.videoUrlEntity = VideoUrlEntity(uuidList = uuids, selectedVideoPlay = SelectedVideoPlay(apiUrl = "http://h/api/video"), videoPlaySectorEntity = VideoPlaySectorEntity(
                session_id = "s", origin_file_url = "/o.mkv",
                video_infos = listOf(VideoInfo(codec_name = codec, width = width, height = 1080, video_range = range, video_range_type_str = "Dolby"))
            )).apply(build)
            manager.selectedForVideoPlay()
            return manager.videoUrlEntity.selectedVideoPlay
        }
        // Wi-Fi: the first entry at or below the wanted rank that has prefers
        network(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals(6, pick { wiFiQuality = "720" }.level)
        assertEquals(0, pick { wiFiQuality = "raw" }.level)
        // nothing that low with prefers: the level stays
        assertEquals(3, pick { wiFiQuality = "144"; selectedVideoPlay.level = 3 }.level)
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals(4, pick { cellularQuality = "1080"; wiFiQuality = "raw" }.level)
        network(NetworkCapabilities.TRANSPORT_WIFI, p2p = true)
        assertEquals(0, pick { mDNSQuality = "origin"; wiFiQuality = "480" }.level)

        // origin playback needs a HEVC decoder as large as the video and a known codec; Dolby needs dolby-vision
        assertEquals("http://h/api/video/o.mkv", pick { wiFiQuality = "raw" }.playUrl)
        assertFalse(pick(width = 3840) { wiFiQuality = "raw" }.isOrigin)
        assertFalse(pick(codec = "mpeg2") { wiFiQuality = "raw" }.isOrigin)
        assertFalse(pick(range = 2) { wiFiQuality = "raw" }.isOrigin)
        assertEquals("http://h/api/video/streaming/s/play/ts/t_origin/h264/0/aac/0//master.m3u8", pick(codec = "mpeg2") { wiFiQuality = "raw" }.playUrl)

        // of the prefers, remux wins at once; else the last that is neither t_origin nor empty
        fun prefer(vararg options: String) = manager.apply { selectedVideoPlay(options.map { VideoPrefer(option = it) }) }
            .videoUrlEntity.selectedVideoPlay.videoPrefers.option
        assertEquals("remux", prefer("t_origin", "remux", "hls"))
        assertEquals("b", prefer("t_origin", "a", "b"))
        assertEquals("t_origin", prefer("t_origin", ""))
    }

    @Test
    fun smallStatusBarAndMiddleDragsChangeNothingAndValuesStayInRange() {
        val screen = pausedAt10s()
        val w = screen.resources.displayMetrics.widthPixels.toFloat()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val brightness = screen.window.attributes.screenBrightness
        screen.drag(w / 8, 200f, w / 8 + 70, 200f)
        screen.drag(w / 8, 300f, w / 8, 230f)
        screen.drag(w / 2, 400f, w / 2, 100f)
        screen.drag(w / 8, 5f, w - 1, 5f)
        assertEquals(10_000, screen.player.currentPosition)
        assertEquals(brightness, screen.window.attributes.screenBrightness)
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        screen.drag(w / 8, 450f, w / 8, 30f)
        assertEquals(1f, screen.window.attributes.screenBrightness)
        screen.drag(w / 8, 30f, w / 8, 450f)
        assertEquals(0.01f, screen.window.attributes.screenBrightness)
        screen.player.seekTo(29_000)
        screen.drag(w / 8, 200f, w - 1, 200f)
        assertTrue(screen.player.duration - screen.player.currentPosition <= 1)

        // with the screen off, gestures do nothing
        screen.controller.isScreenOff = true
        screen.tap(); screen.tap(100)
        assertFalse(screen.player.playWhenReady)
    }

    /** Two fingers on a line at y = 200 move from x a0, b0 to a1, b1. */
    private fun ExoPlayerActivity.pinch(a0: Float, b0: Float, a1: Float, b1: Float) {
        touch(MotionEvent.ACTION_DOWN, 0, a0, 200f)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, a0, 200f, b0, 200f)
        touch(MotionEvent.ACTION_MOVE, 60, (a0 + a1) / 2, 200f, (b0 + b1) / 2, 200f)
        touch(MotionEvent.ACTION_MOVE, 110, a1, 200f, b1, 200f)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, a1, 200f, b1, 200f)
        touch(MotionEvent.ACTION_UP, 130, a1, 200f)
    }
}
