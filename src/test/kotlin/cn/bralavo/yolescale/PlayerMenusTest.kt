/*
 * Drives the player screen's menus, notices and pop-ups against a local MockWebServer, with
 * FlutterSide playing the Dart end of the channel. Each test calls open(), which makes
 * MainActivity ask for the player, starts ExoPlayerActivity from the intent that launched and
 * delivers a video map. play() and settle() then wait until the payload has arrived and the player
 * has left buffering, because Robolectric's main looper runs only when idled. Menus are read back
 * with rows() and chosen with pick(). State changes are fed straight into the player manager's own
 * Player.Listener, found by reflection, so stall and end-of-episode rules run without real
 * buffering.
 */
package cn.bralavo.yolescale

import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.ProxyInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import cn.bralavo.yolescale.video.ExoPlayerManager
import java.net.InetAddress
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast

/** The player's menus, notices and pop-ups, tried as a user would on a network video. */
@RunWith(RobolectricTestRunner::class)
class PlayerMenusTest {
    /** The video service: any playlist is one segment, any file 4.6 s of MP3 frames (read, never decoded). */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Any path ending in .m3u8 gets a one-segment playlist naming seg.mp3. Every other
            // request gets 176 × 208 = 36608 bytes, where getOrElse copies the four MP3 bytes at
            // the start of each 208-byte block and fills the rest with zeros.
            override fun dispatch(request: RecordedRequest) = if (request.path!!.endsWith(".m3u8"))
                MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXTINF:4.6,\nseg.mp3\n#EXT-X-ENDLIST\n")
            else MockResponse().setBody(Buffer().write(ByteArray(176 * 208) { MP3.getOrElse(it % 208) { 0 } }))
        }
        // Port 0 lets the system pick a free port; server.url() reports it, which is how video()
        // builds apiUrl.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    /**
     * Set by open(); stop() checks act before settling, so a test that fails before opening gets
     * no second error.
     */
    private lateinit var flutter: FlutterSide
    private lateinit var act: ExoPlayerActivity

    /**
     * Read when JUnit creates the test instance, before network() replaces it, so stop() can put
     * back whatever earlier tests left.
     */
    private val networkBefore = cn.bralavo.yolescale.p2pnetwork.NetworkCheckerUtil.current

    /** Earlier tests in this JVM may leave a Wi-Fi snapshot or a DLNA peer behind: play on cellular, no peer. */
    @org.junit.Before fun network() {
        // A fresh capabilities object with only the cellular transport, since the quality the
        // player picks depends on the transport.
        cn.bralavo.yolescale.p2pnetwork.NetworkCheckerUtil.current = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
            .apply { shadowOf(this).addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) }
        // No peer connection, which would otherwise change the network quality choice.
        cn.bralavo.yolescale.p2pnetwork.P2pStateHolder._isConnected.set(false)
    }

    /**
     * The player settles while the server still answers; after that the server is shut down and
     * the network snapshot is restored.
     */
    @After fun stop() {
        if (::act.isInitialized) settle()
        server.shutdown()
        cn.bralavo.yolescale.p2pnetwork.NetworkCheckerUtil.current = networkBefore
    }

    /**
     * One track map in the shape the player reads. The key prefix is audio or subtitle,
     * subtitle_supply is s plus the index (it shows up in switch URLs as /s4/), and external is a
     * string whose value "true" marks a side-loaded subtitle.
     */
    private fun track(kind: String, index: Int, lang: String, title: String, external: String = "false") =
        mapOf("${kind}_index" to index, "${kind}_lang" to lang, "${kind}_title" to title, "subtitle_supply" to "s$index", "subtitle_is_external" to external)

    /**
     * Builds the playVideo payload: quality entries at levels 0, 4 and 5, each with a single
     * prefer q plus its level (so 1080P gives /q4/ in the URL); three audio and three subtitle
     * tracks; episodes u1 to u3; and a selected play on audio 1 and subtitle 3, pointed at the
     * mock server.
     */
    private fun video(uuid: String = "u1", audios: List<Any> = listOf(track("audio", 1, "eng", "Main"), track("audio", 2, "chi", ""), track("audio", 5, "afa", "阿非罗")),
                      subtitles: List<Any> = listOf(track("subtitle", 3, "eng", "English"), track("subtitle", 4, "chi", "x.srt", "true"), track("subtitle", 6, "afa", "阿非罗"))) = mapOf(
        "title" to "Ep $uuid", "uuid" to uuid,
        "uuidList" to listOf("原画" to 0, "1080P 高清" to 4, "720P 高清" to 5).map { (title, level) ->
            mapOf("blurTitle" to title, "level" to level, "prefers" to listOf(mapOf("option" to "q$level")))
        },
        "videoPlaySectorEntity" to mapOf("session_id" to "s1", "origin_file_url" to "/file/a.mp3", "audio_infos" to audios, "subtitle_infos" to subtitles,
            "video_infos" to listOf(mapOf("codec_name" to "h264", "width" to 1920, "height" to 1080))),
        "selectedVideoPlay" to mapOf("apiUrl" to server.url("/video").toString(), "audioInfos" to mapOf("audio_index" to 1), "subtitleInfos" to mapOf("subtitle_index" to 3)),
        "uuidTvList" to listOf("u1", "u2", "u3").mapIndexed { i, u -> mapOf("trackIndex" to i, "trackName" to "Ep $u", "url" to listOf(u)) },
    )

    /** Flutter opens the player screen and sends the video. */
    private fun open(video: Map<String, Any?> = video()) {
        flutter = FlutterSide()
        // openPlayer makes MainActivity start the player; the intent it started is taken from the
        // application shadow, so the activity is built with exactly that intent.
        flutter.call("openPlayer")
        act = Robolectric.buildActivity(ExoPlayerActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        play(video)
    }

    /** Flutter sends a video; waits for the quality choice for the network, then lets the player settle. */
    private fun play(video: Map<String, Any?>) {
        // deliver returns at once; the wait below tells that the payload has reached the activity
        // by its session id.
        flutter.dart.deliver(MainActivity.CHANNEL, "playVideo", video)
        FlutterSide.waitFor { act.videoUrlEntity.selectedVideoPlay.sessionId == "s1" }
        // Real time for the player's loading threads, which idling the main looper does not
        // advance.
        Thread.sleep(100)
        settle()
    }

    /** Robolectric's clock stands still: runs it until the player is no longer buffering. */
    private fun settle() = FlutterSide.waitFor {
        // Each poll advances the stopped clock 10 ms so scheduled player work runs; waitFor also
        // sleeps 5 ms of real time between polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // Any state other than buffering ends the wait, so IDLE or ENDED also count as settled.
        act.manger.exoPlayer.playbackState != Player.STATE_BUFFERING
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * latestPopupWindow is the last pop-up shown, which may already be dismissed; tests check
     * isShowing separately.
     */
    private val popup get() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    /**
     * Idles after the click so posted work, such as showing a pop-up or rebuilding the player,
     * runs before the next assertion.
     */
    private fun click(id: Int) = act.findViewById<View>(id).performClick().also { idle() }
    private fun moreRow(id: Int): View = act.morePlayPopWindow.moreView!!.findViewById(id)
    /**
     * A missing URI becomes the text "null", so contains checks fail with that message instead of
     * throwing.
     */
    private fun uri() = act.player.currentMediaItem?.localConfiguration?.uri.toString()

    /** The latest pop-up's list as shown: each row's texts, a checked row starting with "✓". */
    private fun rows(): List<String> {
        // The content view is either the list itself or a layout holding it under
        // exo_info_recyclerView.
        val list = popup.contentView.let { it as? RecyclerView ?: it.findViewById(R.id.exo_info_recyclerView) }
        // Pop-ups are never drawn here, so the list is measured 600 px wide and up to 5000 px tall
        // and then laid out; until then it has no child rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 600, list.measuredHeight)
        fun text(v: View): String = when {
            // The check view reads as ✓ when visible; joined in child order it comes first, giving
            // rows like "✓1080P 高清".
            v.id == androidx.media3.ui.R.id.exo_check -> if (v.visibility == View.VISIBLE) "✓" else ""
            v is TextView -> v.text.toString()
            v is ViewGroup -> v.children.joinToString("") { text(it) }
            else -> ""
        }
        return list.children.map { text(it) }.toList()
    }

    /**
     * rows() runs first so the rows exist as views. The cast below means pick only works on
     * pop-ups whose content view is the list itself.
     */
    private fun pick(row: Int) {
        rows()
        (popup.contentView as RecyclerView).getChildAt(row).performClick()
        idle()
    }

    /** The Player.Listener the player manager registered on its player, called below as ExoPlayer would. */
    private fun events(): Player.Listener {
        // getDeclaredField looks only at the runtime class, not its superclasses.
        fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        // Two steps through private fields both named listeners give the player's listener
        // holders; each holder keeps the registered listener in its listener field.
        val holders = act.manger.exoPlayer.field("listeners").field("listeners") as Iterable<*>
        // The manager's listener class is ExoPlayerManager or a class nested in it, so its name
        // starts with the manager's; first throws if none matches.
        return holders.map { it!!.field("listener") }.first { it.javaClass.name.startsWith(ExoPlayerManager::class.java.name) } as Player.Listener
    }

    /**
     * One near-instant rebuffer episode. After a first READY, two of these show the quality notice
     * in the tests below.
     */
    private fun rebuffer() {
        events().onPlaybackStateChanged(Player.STATE_BUFFERING)
        events().onPlaybackStateChanged(Player.STATE_READY)
    }

    /**
     * Service stats as Flutter sends them; by default they carry the session from video() with
     * status running, and only speed_generate changes between calls.
     */
    private fun stats(speedGenerate: String, session: String = "s1", status: String = "running") {
        flutter.dart.deliver(MainActivity.CHANNEL, "setVideoServiceInfo", mapOf("session" to session, "status" to status,
            "speed_generate" to speedGenerate, "cpu_usage" to "12%", "mem_usage" to "300MB"))
        idle()
    }

    @Test
    fun resolutionMenuSwitchesTheQualityKeepingPositionAndSpeed() {
        open()
        act.player.setPlaybackSpeed(1.5f)
        act.player.seekTo(2000)
        act.player.pause()
        settle()
        // Paused, so the position holds still while the quality switch rebuilds the stream.
        val at = act.player.currentPosition
        click(R.id.exo_video_size)
        // Three entries in payload order, exactly one checked: the one the network choice gave.
        assertEquals(listOf("原画", "1080P 高清", "720P 高清"), rows().map { it.trimStart('✓') })
        assertEquals(1, rows().count { it.startsWith("✓") })
        // Row 1 is level 4, whose only prefer is q4, hence /play/ts/q4/h264/ in the new URL.
        pick(1)
        assertFalse(popup.isShowing)
        assertTrue(uri(), uri().contains("/play/ts/q4/h264/"))
        assertEquals(at, act.player.currentPosition)
        assertEquals(1.5f, act.player.playbackParameters.speed)
        assertEquals("1080P 高清", act.videoSizeTextView.text)
        settle()
        // One READY, then two rebuffers: the notice offers the next lower entry, 720P.
        events().onPlaybackStateChanged(Player.STATE_READY)
        rebuffer()
        rebuffer()
        assertEquals(View.VISIBLE, act.blurLinearLayout.visibility)
        assertEquals("切换720P 高清", act.blurText.text)
        click(R.id.exo_blur_close)
        assertEquals(View.GONE, act.blurLinearLayout.visibility)
        val player = act.player
        // Picking the row that is already checked keeps the pop-up open and the same player: no
        // switch happens.
        click(R.id.exo_video_size)
        assertEquals(listOf("原画", "✓1080P 高清", "720P 高清"), rows())
        pick(1)
        assertTrue(popup.isShowing)
        assertSame(player, act.player)
    }

    @Test
    fun speedMenuSetsTheSpeedAndMarksIt() {
        open()
        click(androidx.media3.ui.R.id.exo_playback_speed)
        // Seven speeds, with normal checked at index 2.
        assertEquals(listOf("0.5 倍", "0.75 倍", "✓正常", "1.25 倍", "1.5 倍", "2 倍", "3 倍"), rows())
        // Picking the current speed leaves the pop-up open; picking another applies it and closes
        // the pop-up.
        pick(2)
        assertTrue(popup.isShowing)
        pick(4)
        assertFalse(popup.isShowing)
        assertEquals(1.5f, act.player.playbackParameters.speed)
        click(androidx.media3.ui.R.id.exo_playback_speed)
        // slice(2..4 step 2) takes rows 2 and 4: normal is now unchecked and 1.5 is checked.
        assertEquals(listOf("正常", "✓1.5 倍"), rows().slice(2..4 step 2))
    }

    @Test
    fun audioAndSubtitleMenusLabelTheTracksAndSwitchByANewPlayUrl() {
        open()
        click(R.id.exo_track)
        // eng with a title gives title-[language]; chi with no title gives the language text
        // alone; afa gives its title joined by a dash to a language text with no brackets.
        assertEquals(listOf("✓Main-[英语]", "中文", "阿非罗-亚西亚语系"), rows())
        pick(1)
        // Switching audio builds a new play URL carrying /aac/ plus the track index; index 2 is
        // the chi track.
        assertTrue(uri(), uri().contains("/aac/2/"))
        settle()
        click(R.id.exo_cc)
        assertEquals(listOf("✓English-[英语]", "[外挂]x.srt", "阿非罗-亚西亚语系"), rows())
        pick(1)
        // The subtitle supply s4 follows the audio part, so both choices appear in one URL.
        assertTrue(uri(), uri().endsWith("/aac/2/s4/master.m3u8"))
        click(R.id.exo_track)
        assertEquals("✓中文", rows()[1])
    }

    /**
     * With autoplay off, the end of an episode sends nothing; once autoplay is turned on from the
     * more menu, the end sends the next uuid to Flutter and the player is rebuilt.
     */
    @Test
    fun autoplayListTellsFlutterTheEpisodeAndPlaysTheNextAtTheEnd() {
        open()
        click(R.id.exo_uuid)
        // One row per uuidTvList entry, with the playing uuid checked.
        assertEquals(listOf("✓Ep u1", "Ep u2", "Ep u3"), rows())
        pick(1)
        // Picking u2 only tells Flutter; the episode changes when Flutter answers with playVideo
        // below.
        assertEquals(listOf("u2"), flutter.sent("selectedUuidTv"))
        play(video("u2"))
        assertEquals("Ep u2", act.findViewById<TextView>(R.id.exo_title).text)
        events().onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(1, flutter.sent("selectedUuidTv").size)
        click(R.id.exo_more)
        moreRow(R.id.exo_more_auto_broadcasting).performClick()
        val ended = act.manger.exoPlayer
        events().onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(listOf("u2", "u3"), flutter.sent("selectedUuidTv"))
        assertNotSame(ended, act.manger.exoPlayer)
        click(R.id.exo_uuid)
        assertEquals(listOf("Ep u1", "Ep u2", "✓Ep u3"), rows())
    }

    @Test
    fun moreMenuShowsTheCurrentValuesOpensTheMenusAndTurnsTheScreenOff() {
        open()
        click(androidx.media3.ui.R.id.exo_playback_speed)
        // Row 3 is 1.25x, which the more menu must then show.
        pick(3)
        click(R.id.exo_more)
        val more = popup
        fun value(id: Int) = moreRow(id).findViewById<TextView>(R.id.right_text).text.toString()
        // The more rows show the current size, audio, subtitle and speed, with autoplay off.
        assertEquals(listOf(act.videoSizeTextView.text.toString(), "Main-[英语]", "English-[英语]", "1.25 倍", "关"),
            listOf(R.id.exo_more_size, R.id.exo_more_audio, R.id.exo_more_cc, R.id.exo_more_speed, R.id.exo_more_auto_broadcasting).map { value(it) })
        moreRow(R.id.exo_more_auto_broadcasting).performClick()
        assertEquals("开", value(R.id.exo_more_auto_broadcasting))
        // Turning autoplay on is stored in prefs under isAutoBroadcasting.
        assertTrue(prefs.getBoolean("isAutoBroadcasting", false))
        // Each more row closes the more pop-up and opens its own menu, checked by its first row;
        // dismissing it clears the way for the next round.
        for ((row, first) in listOf(R.id.exo_more_size to "原画", R.id.exo_more_speed to "0.5 倍", R.id.exo_more_audio to "Main-[英语]", R.id.exo_more_cc to "English-[英语]")) {
            click(R.id.exo_more)
            moreRow(row).performClick()
            idle()
            assertFalse(more.isShowing)
            assertEquals(first, rows()[0].trimStart('✓'))
            popup.dismiss()
        }
        act.playerView.showController()
        click(R.id.exo_more)
        // Screen off hides the controller at once.
        moreRow(R.id.exo_more_screen_off).performClick()
        assertFalse(act.playerView.isControllerFullyVisible)
        // While the screen is off a tap shows the screen-off layer; tapping that brings the controls back.
        val t = SystemClock.uptimeMillis()
        act.playerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        act.playerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100f, 100f, 0))
        // A tap counts once no second tap can follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout().toLong()))
        assertEquals(View.VISIBLE, act.screenL.visibility)
        // Tapping the layer restores the controls and removes the layer.
        click(R.id.exo_screen_l)
        assertTrue(act.playerView.isControllerFullyVisible)
        assertEquals(View.GONE, act.screenL.visibility)
    }

    @Test
    fun infoPopupShowsPlaybackAndServiceInfoAndAProxyPausesPlayback() {
        open()
        click(R.id.exo_more)
        moreRow(R.id.exo_more_info).performClick()
        // Opening the info pop-up sends Flutter the current play session id.
        assertEquals(listOf(mapOf("playSessionId" to act.playSessionId)), flutter.sent("setVideoPlayInfo"))
        assertTrue(popup.isShowing)
        // Before any stats arrive the service rows show bare keys; the video rows come from
        // video_infos.
        assertTrue(rows().containsAll(listOf("Service", "speed_generate:", "Video", "Codec Name:h264", "Width:1920")))
        stats("0.8")
        assertTrue(rows().containsAll(listOf("speed_generate:0.8", "cpu_usage:12%")))
        // Stats for another session leave the rows unchanged.
        stats("0.5", session = "other")
        assertTrue(rows().contains("speed_generate:0.8"))
        assertEquals(0, ShadowToast.shownToastCount())
        // The second reading for this session brings the warning toast; the two after it add none,
        // so it is shown once.
        stats("0.9")
        assertEquals("主机转码性能不足，推荐降低画质以获得流畅播放体验", ShadowToast.getTextOfLatestToast())
        stats("0.5")
        stats("0.5")
        assertEquals(1, ShadowToast.shownToastCount())

        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Once the connectivity manager reports a proxy, an IDLE state shows the proxy layer and
        // clears playWhenReady; READY hides the layer again.
        shadowOf(cm).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("127.0.0.1", 3128))
        act.player.play()
        events().onPlaybackStateChanged(Player.STATE_IDLE)
        assertEquals(View.VISIBLE, act.proxyL.visibility)
        assertFalse(act.player.playWhenReady)
        events().onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(View.GONE, act.proxyL.visibility)
    }

    @Test
    fun stallRuleShowsTheQualityNoticeOrStepsDownButNotPastTheLowest() {
        open()
        click(R.id.exo_video_size)
        // Row 0: start at the top quality, level 0.
        pick(0)
        settle()
        val notice = act.blurLinearLayout
        events().onPlaybackStateChanged(Player.STATE_READY)
        rebuffer()
        assertEquals(View.GONE, notice.visibility)
        // One rebuffer is not enough; the second shows the notice for the next lower entry.
        rebuffer()
        assertEquals(View.VISIBLE, notice.visibility)
        assertEquals("切换1080P 高清", act.blurText.text)
        // The notice hides by itself; the wait runs in real time.
        FlutterSide.waitFor(8000) { notice.visibility == View.GONE }

        // Still buffering after 3 s: straight down to the lowest quality.
        events().onPlaybackStateChanged(Player.STATE_BUFFERING)
        FlutterSide.waitFor(8000) { act.videoSizeTextView.text == "720P 高清" }
        // Level 5's only prefer is q5.
        assertTrue(uri(), uri().contains("/q5/"))
        settle()
        events().onPlaybackStateChanged(Player.STATE_READY)
        // At the lowest level, two rebuffers show no notice because there is nothing lower.
        rebuffer()
        rebuffer()
        assertEquals(View.GONE, notice.visibility)

        // One episode longer than 3 s shows the notice; tapping it takes the next lower quality.
        click(R.id.exo_video_size)
        pick(0)
        settle()
        events().onPlaybackStateChanged(Player.STATE_READY)
        events().onPlaybackStateChanged(Player.STATE_BUFFERING)
        // A real 3.1 s buffering episode, past the 3 s limit.
        Thread.sleep(3100)
        events().onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(View.VISIBLE, notice.visibility)
        // Tapping the notice goes from level 0 to the next lower entry, level 4.
        click(R.id.exo_blur_text)
        assertEquals(View.GONE, notice.visibility)
        assertTrue(uri(), uri().contains("/q4/"))
    }

    @Test
    fun trackLabelsFollowTheLanguageMapsTitlesAndExternalFlag() {
        // Pairs of language code and title: a known code with no title, an unknown code with and
        // without a title, eng with a title equal to its language text, and another code with a
        // title.
        val cases = listOf("jpn" to "", "xx" to "", "xx" to "Dub", "eng" to "英语", "lua" to "Dub")
        // An extra audio at index -1 and an external subtitle with no title are appended to the
        // cases.
        open(video(audios = cases.mapIndexed { i, (lang, title) -> track("audio", i, lang, title) } + track("audio", -1, "eng", "Main"),
            subtitles = cases.mapIndexed { i, (lang, title) -> track("subtitle", i, lang, title) } + track("subtitle", 9, "xx", "", "true")))
        click(R.id.exo_track)
        // The checks follow the selected audio index 1 and subtitle index 3 from video(). A title
        // equal to the language text shows once, and an unknown code with no title reads
        // differently in the audio and subtitle lists.
        assertEquals(listOf("日语", "✓未知", "Dub", "英语", "Dub-[卢巴]-卢拉语", "英语"), rows())
        click(R.id.exo_cc)
        assertEquals(listOf("日语", "未知字幕", "Dub", "✓英语", "Dub-[卢巴]-卢拉语", "[外挂]"), rows())
    }

    @Test
    fun originPlaybackSwitchesAudioAndSubtitlesInsideThePlayer() {
        // A decoder able to play the original file (HEVC up to 4K) makes the top quality origin playback.
        val hevc = MediaFormat.createVideoFormat("video/hevc", 3840, 2160)
        // Added to the shadow codec list before open(), so the quality choice sees it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.hevc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(hevc).setProfileLevels(arrayOf()).setColorFormats(intArrayOf()).build()).build())
        open()
        // The top quality is played as the file itself.
        assertTrue(act.videoUrlEntity.selectedVideoPlay.isPlayOrigin)
        val player = act.player
        click(R.id.exo_track)
        pick(1)
        click(R.id.exo_cc)
        pick(0)
        // In origin playback, track choices set the player's preferred languages instead of
        // building a new URL: chi becomes zh and eng becomes en.
        assertSame(player, act.player)
        assertEquals(listOf("zh"), player.trackSelectionParameters.preferredAudioLanguages)
        assertEquals(listOf("en"), player.trackSelectionParameters.preferredTextLanguages)
    }

    @Test
    fun errorStatusStopsTheTranscodingChecks() {
        open()
        // An error status for this session, then readings that warned in the info test: no toast
        // follows.
        stats("0.5", status = "error")
        stats("0.5")
        stats("0.5")
        assertEquals(0, ShadowToast.shownToastCount())
    }

    private companion object {
        /** One MPEG-1 Layer III frame header (64 kbit/s, 44.1 kHz): 208-byte frames, seekable at a constant bitrate. */
        val MP3 = byteArrayOf(-1, -5, 0x50, 0)
    }
}
