package cn.bralavo.yolescale

import android.media.MediaFormat
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.media3.common.Player
import cn.bralavo.yolescale.p2pnetwork.NetworkCheckerUtil
import cn.bralavo.yolescale.p2pnetwork.P2pStateHolder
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

    @After fun stop() = server.shutdown()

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

    private fun network(transport: Int?, p2p: Boolean = false) {
        NetworkCheckerUtil.current = transport?.let { ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addTransportType(it) } }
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
            mapOf("blurTitle" to "1080P 高清", "level" to 4, "prefers" to listOf("t_origin", "hls", "remux", "x").map { mapOf("option" to it) })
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

        runUntil { screen.player.currentPosition > 5000 }
        val position = screen.player.currentPosition
        assertTrue(position > 0)
        assertEquals(position, flutter.call("getVideoProgress").value)
        assertEquals(screen.playSessionId, flutter.call("getPlaySessionId").value)
        runUntil { flutter.sent("playStateUpdate").isNotEmpty() }
        val update = flutter.sent("playStateUpdate").last() as Map<*, *>
        assertEquals(screen.playSessionId, update["playSessionId"])
        assertTrue(update["currentPosition"] as Long > 0)

        // a network video: on Wi-Fi with quality 1080 the 1080P entry is chosen, and of its prefers remux
        network(NetworkCapabilities.TRANSPORT_WIFI)
        play(networkVideo("1080"))
        val hls = "/api/video/streaming/s1/play/ts/remux/h264/0/aac/0//master.m3u8"
        screen.plays(hls)
        assertEquals(4, screen.videoUrlEntity.selectedVideoPlay.level)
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

        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        activity.pause().stop().destroy()
        assertTrue(flutter.call("getVideoProgress").notImplemented)
    }
}
