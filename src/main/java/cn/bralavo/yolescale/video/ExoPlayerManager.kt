/*
 * Plays one video through a single main-looper ExoPlayer and chooses which stream of
 * videoUrlEntity it gets. Assigning videoUrlEntity builds local or HLS items; preparePlayerUrl
 * then plays an offline source at once or, on a background coroutine, picks a quality level from
 * P2P state, transport and preferred qualities before selectedPlayerUrl loads
 * selectedVideoPlay.playUrl on the main thread. A player listener reports tracks and playback
 * states through the lateinit callbacks and counts buffering stalls; long stalls and playback
 * errors can switch to the last uuidList entry. Dolby Vision checks read codec lists filled only
 * by getCodecSupported.
 */
package cn.bralavo.yolescale.video

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaCodecList
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.net.toUri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.util.EventLogger
import cn.bralavo.yolescale.p2pnetwork.NetworkCheckerUtil
import cn.bralavo.yolescale.p2pnetwork.P2pStateHolder
import com.elvishew.xlog.XLog
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.regex.Pattern
import kotlin.system.measureTimeMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineDispatcher
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Keeps the renderer factory, track selector and load control for the manager's whole life so
 * resetExoPlayer can rebuild the player around the same parts. Each lateinit listener that the
 * player callbacks or downgrade paths invoke must be assigned before playback starts, or the first
 * such callback throws UninitializedPropertyAccessException.
 */
@UnstableApi
@SuppressLint("StaticFieldLeak")
class ExoPlayerManager(
    private val context: Context,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Read only when initPlayerListener runs, from init and from resetExoPlayer, so changing it
     * affects the next rebuilt player and not the current one.
     */
    var isLogger =true

    /**
     * Estimates bandwidth from one OkHttp response and passes bits per second to completion: 0.0
     * on call failure, a missing body or a read error, and no call at all when the measured time
     * is zero or less. It reads roughly half of the declared body and times from when the request
     * was sent.
     */
    class NetworkSpeedCallback(private val completion: (Double) -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            completion(0.0)
        }

        override fun onResponse(call: Call, response: Response) {
            response.body?.let { responseBody ->
                try {
                    XLog.tag("Player Blur").i("开始读取响应体的全部字节数据")
                    // OkHttp gives -1 when the length is unknown; contentLength/2 is then 0 in
                    // Long division, so the loop below reads nothing and the speed comes out as 0.
                    val contentLength = responseBody.contentLength()
                    val inputStream: InputStream = responseBody.source().inputStream()
                    val byteArray = ByteArray(DEFAULT_BUFFER_SIZE)
                    var fileContent = 0
                    var curBytes: Int? = 0
                    // Stops once the running total reaches half the declared length or the stream
                    // ends, and can overshoot by up to one DEFAULT_BUFFER_SIZE buffer: with
                    // contentLength 1,000,000 it stops at the first total of 500,000 or more.
                    // curBytes is set inside also before the != -1 test, so the -1 at end of
                    // stream is never added.
                    while (fileContent < contentLength/2 && inputStream.read(byteArray).also { curBytes = it } != -1) {
                        fileContent += curBytes!!
                    }
                    val endTime: Long = System.currentTimeMillis()
                    // sentRequestAtMillis is when OkHttp sent the request, so the time includes
                    // connection waiting and the wait for headers, not only the body read.
                    val elapsedTime = endTime - response.sentRequestAtMillis
                    if (elapsedTime > 0) {
                        // 计算带宽（bps）
                        val networkSpeedMbps  = (fileContent * 8.0 / elapsedTime * 1000 ) // 转换为比特/秒
                        XLog.tag("Player Blur")
                            .i("FileContent:${fileContent}==${contentLength} Speed: $networkSpeedMbps bps, Elapsed: $elapsedTime ms")
                        completion(networkSpeedMbps)
                    }
                } catch (e: IOException) {
                    XLog.tag("Player Blur").i("Error reading response body: ${e.message}")
                    completion(0.0)
                } finally {
                    // Closed in finally so the body is released on the success path and on the
                    // IOException path alike.
                    responseBody.close()
                }
            } ?: run {
                completion(0.0)
            }
        }
    }


    // 基础组件
    private val renderersFactory: DefaultRenderersFactory
    /**
     * Created once in init and passed to every player resetExoPlayer builds, so size limits set
     * through selectResolution stay on the selector after a rebuild.
     */
    val trackSelector: DefaultTrackSelector
    val loadControl: DefaultLoadControl

    /**
     * Replaced by resetExoPlayer after the old instance is released; a caller holding the earlier
     * reference keeps a released player, so read this property again after a reset.
     */
    var exoPlayer: ExoPlayer

    /**
     * The data is typed Any; the code here passes blurTitle to selectedListen, a Boolean to
     * proxyListen (true on idle, false on ready), stallListen, screenLListen, barListen and
     * audioSessionListen, and a uuidList entry to trackListen.
     */
    lateinit var selectedListen: (data: Any) -> Unit
    lateinit var proxyListen: (data: Any) -> Unit
    lateinit var stallListen: (data: Any) -> Unit
    lateinit var screenLListen: (data: Any) -> Unit
    lateinit var trackListen: (data: Any) -> Unit
    lateinit var barListen: (data: Any) -> Unit
    lateinit var ccListen: (data: Any) -> Unit

    lateinit var audioSessionListen: (data: Any) -> Unit

    /**
     * For offline playback preparePlayerUrl plays hlsMediaSource when it is set and otherwise
     * mediaItem; selectedPlayerUrl overwrites hlsMediaItem or mediaItem with the item it loads,
     * depending on whether playUrl ends in m3u8.
     */
    var mediaItem: MediaItem? = null
    var hlsMediaSource: HlsMediaSource? = null
    var hlsMediaItem: MediaItem? = null
    /**
     * Resume point in seconds: the next READY seeks to position * 1000 ms and sets it back to 0,
     * so 90 seeks to 90,000 ms and 0 means no pending seek.
     */
    var position: Long = 0L
    /**
     * Pending stall timer from stallThresholdDurationJob; READY and stop cancel it so a finished
     * buffering episode cannot trigger a downgrade.
     */
    private var job: Job? = null
    /**
     * While false, the next READY without a pending seek clears the stall counters and sets it
     * true, so buffering before the first READY after a load or seek is not counted; a seek
     * discontinuity, a reported stall, resetStall, resetExoPlayer and stop set it back to false.
     */
    var isClearStall=false

    /**
     * Filled only by getCodecSupported; until it runs both are empty, so isVideoSupported and
     * isCodecSupported return false for every input.
     */
    val audioMimeTypes = mutableListOf<String>()
    val videoMimeTypes = mutableListOf<String>()
    /**
     * Set to false on every READY and passed to stallListen by resetStall.
     */
    var isSelectedFirst = false
    /**
     * Lets playback errors call resetUrl once; the first such error clears it, and resetExoPlayer
     * and stop set it back to true.
     */
    var firstPlay = true

    /**
     * Only assigning a new entity runs the setter; changing fields of the current entity does not
     * rebuild the items.
     */
    var videoUrlEntity = VideoUrlEntity()
        set(value) {
            // Stored before initMediaSourceAndItem runs because that method reads
            // videoUrlEntity.offlinePath and not only its argument.
            field = value
            initMediaSourceAndItem(value)
        }

    /**
     * Always starts with mediaItem pointing at directFileUrl. With an offlinePath, a directory
     * holding master.m3u8 or a file ending in m3u8 becomes hlsMediaSource, any other existing file
     * replaces mediaItem, and a path that is neither keeps the directFileUrl item. Without
     * offlinePath only hlsMediaItem is built, from suggestedStreamUrl.
     */
    private fun initMediaSourceAndItem(value: VideoUrlEntity) {
        mediaItem = MediaItem.Builder()
            .setUri(value.directFileUrl?.toUri())
            .build()

        if (videoUrlEntity.offlinePath.isNotEmpty()) {
            var file = File(videoUrlEntity.offlinePath)
            if (file.isDirectory){
                file = File(file, "master.m3u8")
                if (file.exists()){
                    val m3u8Item = MediaItem.Builder()
                        .setMimeType("application/x-mpegURL")
                        .setUri(file.toUri())
                        .build()
                    // DefaultDataSource opens file URIs, so the local playlist and its segments
                    // are read through it rather than through the OkHttp factory the player was
                    // built with; a new source is created for each request.
                    hlsMediaSource = HlsMediaSource.Factory(DataSource.Factory {
                        DefaultDataSource.Factory(context).createDataSource()
                    }).createMediaSource(m3u8Item)

                    // Returns with mediaItem still on directFileUrl; preparePlayerUrl checks
                    // hlsMediaSource first, so the local playlist is what plays.
                    return
                }
            }

                // After the directory branch, file points at the absent master.m3u8, so isFile is
                // false here and mediaItem stays on directFileUrl.
                if (file.isFile) {
                // If the path is a file, create a MediaItem directly from it
                    if (file.extension.equals("m3u8",true)){
                        val m3u8Item = MediaItem.Builder()
                            .setMimeType("application/x-mpegURL")
                            .setUri(file.toUri())
                            .build()
                        hlsMediaSource = HlsMediaSource.Factory(DataSource.Factory {
                            DefaultDataSource.Factory(context).createDataSource()
                        }).createMediaSource(m3u8Item)
                        return
                    }
                    mediaItem=MediaItem.Builder()
                    .setUri(file.toUri())
                    .build()
        }
        }else{
            // Only the online case builds this item; online playback goes through
            // selectedPlayerUrl, which builds a new item from selectedVideoPlay.playUrl and stores
            // it here or in mediaItem.
            hlsMediaItem =
                MediaItem.Builder()
                    .setMimeType("application/x-mpegURL")
                    .setUri(value.suggestedStreamUrl?.toUri())
                    .build()

        }

    }

    companion object {
        // 超时时间配置
        val TIME_OUT_MILLIS = 60_000
    }
    /**
     * isBuffering is true from the first BUFFERING to the next READY and bufferStartTime is its
     * wall-clock start in ms; stallThresholdCount counts episodes and stallThresholdDuration holds
     * the length of the latest one, both checked on READY against 2 episodes and 3,000 ms.
     */
    private var isBuffering = false
    private var bufferStartTime = 0L
    var stallThresholdCount = 0
    var stallThresholdDuration: Long = 0

    /**
     * Builds the parts in dependency order and attaches the listener last, since
     * initPlayerListener works on exoPlayer; properties declared further down, such as
     * qualityDict, bList and SUPPORTED_CODECS, are not yet initialized while this block runs.
     */
    init {
        renderersFactory =
            DefaultRenderersFactory(context).apply {
                this.setEnableDecoderFallback(true) // 尝试后备解码器
                this.setExtensionRendererMode(
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON) // 启用扩展（如 FFmpeg）
            }

        trackSelector = DefaultTrackSelector(context)
        // In DefaultLoadControl order these are min buffer 2,000 ms, max buffer 10,000 ms, buffer
        // needed to start playback 1,000 ms and buffer needed to resume after a rebuffer 1,000 ms,
        // so playback resumes once about one second is loaded.
        loadControl =
            DefaultLoadControl.Builder()
                .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(
                    // 最小缓冲时间，至少需要缓冲时间
                    2000,
                    // 最大缓冲时间
                    10000,
                    // 启动和seek前所需的最小媒体数据量
                    1000,
                    1000,
                )
                .build()

        // Bound to the main looper, so every call on this player belongs on the main thread;
        // resetExoPlayer repeats this exact builder chain, so change both together.
        exoPlayer =
            ExoPlayer.Builder(context, renderersFactory)
                .setLoadControl(loadControl)
                .setSeekForwardIncrementMs(10000)
                .setSeekBackIncrementMs(10000)
                .setTrackSelector(trackSelector)
                .setLooper(Looper.getMainLooper())
                .setMediaSourceFactory(
                    DefaultMediaSourceFactory(OkHttpDataSourceFactory(context)),
                ).build()

        initPlayerListener()
    }

    /**
     * Runs on the injected dispatcher and returns true only when the URL passes
     * NetworkCheckerUtil's format check and then its reachability check; each outcome is logged
     * under the ip tag.
     */
    suspend fun isUrlValid(url: String):Boolean = withContext(dispatcher){
        if (NetworkCheckerUtil.isValidUrl(url)){
            XLog.tag("ip").d("地址不为空")
            val isReachable = NetworkCheckerUtil.isUrlReachableStatic(url,1)
            if (isReachable){
                XLog.tag("ip").d("地址可访问")
                return@withContext true
            }
            XLog.tag("ip").d("地址不可访问$url")
            return@withContext false
        }
        XLog.tag("ip").d("地址生疏$url")
        return@withContext false
    }

    /**
     * An offline path plays at once on the calling thread, which must be the main thread.
     * Otherwise it needs at least one video_infos entry and launches an IO coroutine that, when
     * serverNode is false, picks a level by P2P state and transport and then loads playUrl on the
     * main thread. When serverNode is true the coroutine does nothing.
     */
    fun preparePlayerUrl(serverNode: Boolean,shouldReplaceMediaItem: Int) {

        if (videoUrlEntity.offlinePath.isNotEmpty()) {
            if (hlsMediaSource != null) {
                exoPlayer.setMediaSource(hlsMediaSource!!)
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
            } else if (mediaItem != null) {
                exoPlayer.setMediaItem(mediaItem!!)
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
            }

            return
        }
        // selectedForVideoPlay reads video_infos.first(), which throws on an empty list, so online
        // playback stops here without an entry.
        if (videoUrlEntity.videoPlaySectorEntity.video_infos.isEmpty()) return

        // A fresh scope per call, not tied to this manager, so stop does not cancel a selection
        // that is still running.
        CoroutineScope(Dispatchers.IO).launch {
            if (!serverNode) {
                //确定默认url地址选择
                if (P2pStateHolder._isConnected.get() &&
                    (
                        NetworkCheckerUtil.isWifiConnected()
                    )
                ) {

                    P2pStateHolder.getPingInfo()
                    // A non-empty suggestedStreamUrl skips the choice, and whatever
                    // selectedVideoPlay already holds is loaded below.
                    if (videoUrlEntity.suggestedStreamUrl.isNullOrEmpty()) {
                        // Finds the first entry with prefers whose level is at least the bList
                        // position of the mDNS quality label: mDNSQuality 1080 maps to the label
                        // at position 4, so the first entry with level 4 or more matches. A key
                        // missing from qualityDict gives indexOf(null) = -1, which every level of
                        // 0 or more passes.
                        val match=videoUrlEntity.uuidList.find { it.prefers.isNotEmpty() && bList.indexOf(
                            qualityDict[videoUrlEntity.mDNSQuality]) <=
                                it.level }
                        if (match==null){
                            // With no match, selectedForMbps() sets originFileUrl and sessionId;
                            // it does not set level or prefers.
                            selectedForMbps()
                        }else{
                            // The level stored here is what the main-thread block below uses to
                            // find the title it passes to selectedListen.
                            videoUrlEntity.selectedVideoPlay.level=match.level
                            selectedVideoPlay(match.prefers)
                         }


                    }
                } else {
                    //确定默认url地址选择
                    //弱网环境
                    val connectivityManager = NetworkCheckerUtil.current
                    // On cellular, selectedForVideoPlay chooses by cellularQuality.
                    if (connectivityManager?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                        P2pStateHolder.getPingInfo()
                        if (videoUrlEntity.suggestedStreamUrl.isNullOrEmpty()) {

                            selectedForVideoPlay()

                        }
                    } else if (connectivityManager?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                        P2pStateHolder.getPingInfo()
                        if (videoUrlEntity.suggestedStreamUrl.isNullOrEmpty()) {
                            // Keeps the last prefer whose height text equals wiFiQuality, e.g.
                            // height 1080 for "1080"; selectedForVideoPlay overwrites it whenever
                            // one of its loops finds a matching entry.
                            videoUrlEntity.videoPlaySectorEntity.video_prefers.forEach {
                                if (it.height.toString() == videoUrlEntity.wiFiQuality) {
                                    videoUrlEntity.selectedVideoPlay.videoPrefers = it
                                }
                            }
                            selectedForVideoPlay()
                        }
                    }
                }
                // Only runs when serverNode is false. shouldReplaceMediaItem 0 sets a fresh item,
                // while any other value replaces index 0, which must already exist.
                // The player belongs to the main looper, so it is set up there, and the size label
                // and menu are told the level chosen above.
                withContext(Dispatchers.Main) {
                    videoUrlEntity.uuidList.find { it.level == videoUrlEntity.selectedVideoPlay.level }?.let { selectedListen(it.blurTitle) }
                    selectedPlayerUrl(false,setItem = shouldReplaceMediaItem==0)
                }
            }
        }
    }

    /**
     * Only logs and formats: 25,000,000 bps gives "25.0".
     */
    fun convertToMbps(speedInBitsPerSecond: Double): String {
        // 1 Mbps = 1,000,000 bits per second
        val mbps = speedInBitsPerSecond / 1_000_000
        XLog.tag("Player Blur").i("网速为 $mbps Mbps")

        return mbps.toString()
    }

    /**
     * Maps bits per second to one of four labels, highest first: 12,000,000 is at least
     * 10,000,000, so it gives qualities[1]; anything from 15,000,000 up, including the
     * above-25,000,000 case, gives qualities[0], and below 1,000,000 the result is null.
     */
    fun determineMaxQualityIndex(speedInBitsPerSecond: Double): String? {
        val qualities =
            listOf(
                "1.原画",
                "2.超清",
                "3.高清",
                "4.标清",
            )

        return when {
            speedInBitsPerSecond > 25_000_000 -> qualities[0] // 支持原画
            speedInBitsPerSecond >= 15_000_000 -> qualities[0] // 支持原画
            speedInBitsPerSecond >= 10_000_000 -> qualities[1] // 支持超清
            speedInBitsPerSecond >= 5_000_000 -> qualities[2] // 支持高清
            speedInBitsPerSecond >= 1_000_000 -> qualities[3] // 支持标清
            else -> {
                println("网速过慢，无法播放")
                null // 无法播放
            }
        }
    }

    /**
     * Returns the first uuidList entry whose blurSize is at most the speed and that has URLs, so
     * list order decides: at 8,000,000 bps with blurSize 20,000,000 then 6,000,000, the second
     * entry wins. Below 1,000,000 bps, or with no fit, the last entry is returned, and null when
     * the list is empty at the end.
     */
    fun selectedForMbps(speedInBitsPerSecond: Double): BlurUuidEntity? {
        convertToMbps(speedInBitsPerSecond)
        if (determineMaxQualityIndex(speedInBitsPerSecond) == null) {
            return videoUrlEntity.uuidList.last()
        }
        videoUrlEntity.uuidList.forEach {
            // 网速满足且存在清晰度地址
            if (speedInBitsPerSecond >= it.blurSize && it.blurUrlList.isNotEmpty()) {
                return it
            }
        }
        if (videoUrlEntity.uuidList.isNotEmpty()) {
            //无合适选项
            return videoUrlEntity.uuidList.last()
        }
        return null
    }

    /**
     * Copies originFileUrl and sessionId into selectedVideoPlay, then returns the first entry with
     * URLs whose level reaches the bList position of the preferred quality: mDNSQuality when P2P
     * is connected, otherwise cellularQuality on cellular and wiFiQuality elsewhere. On cellular
     * it also sets videoPrefers from the prefer whose height matches cellularQuality; it requires
     * blurUrlList rather than prefers and does not set level.
     */
    fun selectedForMbps(): BlurUuidEntity? {
        videoUrlEntity.selectedVideoPlay.originFileUrl =
            videoUrlEntity.videoPlaySectorEntity.origin_file_url
        videoUrlEntity.selectedVideoPlay.sessionId =
            videoUrlEntity.videoPlaySectorEntity.session_id
        if (P2pStateHolder._isConnected.get()) {
            // P2P连接
            videoUrlEntity.uuidList.forEach {
                if (bList.indexOf(qualityDict[videoUrlEntity.mDNSQuality]) <=it.level && it.blurUrlList.isNotEmpty()) {
                    return it
                }
            }
        } else {
            //弱网环境
            P2pStateHolder.getPingInfo()
            val connectivityManager = NetworkCheckerUtil.current
            if (connectivityManager?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                videoUrlEntity.videoPlaySectorEntity.video_prefers.forEach {
                    if (it.height.toString() == videoUrlEntity.cellularQuality) {
                        videoUrlEntity.selectedVideoPlay.videoPrefers = it
                    }
                }
                videoUrlEntity.uuidList.forEach {
                    // 是否存在清晰度地址
                    if (bList.indexOf(qualityDict[videoUrlEntity.cellularQuality]) <=it.level && it.blurUrlList.isNotEmpty()) {
                        return it
                    }
                }
            } else {
                videoUrlEntity.uuidList.forEach {
                    // 是否存在清晰度地址
                    if (bList.indexOf(qualityDict[videoUrlEntity.wiFiQuality]) <=it.level && it.blurUrlList.isNotEmpty()) {
                        return it
                    }
                }
            }
        }
        if (videoUrlEntity.uuidList.isNotEmpty()) {
            //无合适选项
            return videoUrlEntity.uuidList.last()
        }
        return null
    }

    /**
     * Same preparation as selectedForVideoPlay(), but i is used directly as the bList position to
     * reach: i = 4 selects the first entry with prefers and level 4 or more, stores that level and
     * picks its prefer.
     */
    fun selectedForVideoPlay(i: Int): BlurUuidEntity? {
        val sector = videoUrlEntity.videoPlaySectorEntity
        videoUrlEntity.selectedVideoPlay.originFileUrl = sector.origin_file_url
        videoUrlEntity.selectedVideoPlay.sessionId = sector.session_id
        // isOrigin needs both an HEVC decoder large enough for the first video and a codec name in
        // SUPPORTED_CODECS; the range check below can replace it.
        videoUrlEntity.selectedVideoPlay.isOrigin = is4KSupported() && isSupportedCodec(sector.video_infos.first().codec_name)
        // For video_range 2 with a Dolby, HLG or unknown range type, isOrigin depends only on
        // dolby-vision being in videoMimeTypes, which stays empty until getCodecSupported runs.
        if (sector.video_infos.first().video_range == 2 &&
            (
                sector.video_infos.first().video_range_type_str.contains(
                    "Dolby",
                    true,
                ) ||
                    sector.video_infos.first().video_range_type_str.contains("HLG", true) ||
                    sector.video_infos.first().video_range_type_str.contains("unknown", true)
            )
        ) {
            videoUrlEntity.selectedVideoPlay.isOrigin = isVideoSupported("dolby-vision")
        }

        // Only the first video_infos entry is used, for the codec, the range and the stream id
        // alike.
        videoUrlEntity.selectedVideoPlay.videoStreamId = sector.video_infos.first().video_index.toString()
        // 从最初选择

        videoUrlEntity.uuidList.forEach { uuid ->
            if (i <= uuid.level && uuid.prefers.isNotEmpty()) {
                videoUrlEntity.selectedVideoPlay.level = uuid.level
                selectedVideoPlay(uuid.prefers)
                return uuid
            }
        }

        if (videoUrlEntity.uuidList.isNotEmpty()) {
            //无合适选项
            return videoUrlEntity.uuidList.last()
        }
        return null
    }
    /**
     * Fills the origin fields, then walks uuidList for the first entry with prefers whose level
     * reaches the bList position of the quality for the current network: mDNSQuality on P2P plus
     * Wi-Fi, cellularQuality on cellular, wiFiQuality otherwise. A match sets level and prefers;
     * the fallback returns the last entry without setting either, and null only for an empty list.
     */
    fun selectedForVideoPlay(): BlurUuidEntity? {
        val sector = videoUrlEntity.videoPlaySectorEntity
        videoUrlEntity.selectedVideoPlay.originFileUrl = sector.origin_file_url
        videoUrlEntity.selectedVideoPlay.sessionId = sector.session_id
        videoUrlEntity.selectedVideoPlay.isOrigin = is4KSupported() && isSupportedCodec(sector.video_infos.first().codec_name)
        if (sector.video_infos.first().video_range == 2 &&
            (
                sector.video_infos.first().video_range_type_str.contains(
                    "Dolby",
                    true,
                ) ||
                    sector.video_infos.first().video_range_type_str.contains("HLG", true) ||
                    sector.video_infos.first().video_range_type_str.contains("unknown", true)
            )
        ) {
            videoUrlEntity.selectedVideoPlay.isOrigin = isVideoSupported("dolby-vision")
        }

        videoUrlEntity.selectedVideoPlay.videoStreamId = sector.video_infos.first().video_index.toString()
        // 从最初选择
        if (P2pStateHolder._isConnected.get() &&
            (
                NetworkCheckerUtil.isWifiConnected()
            )
        ) {
            videoUrlEntity.uuidList.forEach { uuid ->
                if (bList.indexOf(qualityDict[videoUrlEntity.mDNSQuality]) <= uuid.level
                    && uuid.prefers.isNotEmpty()) {
                    videoUrlEntity.selectedVideoPlay.level = uuid.level
                    selectedVideoPlay(uuid.prefers)
                    return uuid
                }
            }
        } else {
            //弱网环境
            P2pStateHolder.getPingInfo()
            val connectivityManager = NetworkCheckerUtil.current
            if (connectivityManager?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                videoUrlEntity.uuidList.forEach { uuid ->
                    if (bList.indexOf(qualityDict[videoUrlEntity.cellularQuality]) <= uuid.level && uuid.prefers.isNotEmpty()) {
                        videoUrlEntity.selectedVideoPlay.level = uuid.level
                        selectedVideoPlay(uuid.prefers)
                        return uuid
                    }
                }
            } else {
                videoUrlEntity.uuidList.forEach { uuid ->
                    // 是否存在清晰度地址
                    if (bList.indexOf(qualityDict[videoUrlEntity.wiFiQuality]) <=
                        uuid.level && uuid.prefers.isNotEmpty()) {
                        videoUrlEntity.selectedVideoPlay.level = uuid.level
                        selectedVideoPlay(uuid.prefers)
                        return uuid
                    }
                }
            }
        }

        if (videoUrlEntity.uuidList.isNotEmpty()) {
            //无合适选项
            return videoUrlEntity.uuidList.last()
        }
        return null
    }

    /**
     * Maps quality keys to labels; keys are case-sensitive, so "2k" and "T_Origin" match but "2K"
     * does not, and any miss yields null.
     */
    var qualityDict =
        mapOf(
            "144" to "144P 流畅",
            "240" to "240P 流畅",
            "360" to "360P 标清",
            "480" to "480P 清晰",
            "720" to "720P 高清",
            "1080" to "1080P 高清",
            "2k" to "2k 超清",
            "4k" to "4k 超清",
            "T_Origin" to "原画(转码)",
            "origin" to "原画",
        )

    /**
     * Labels ordered from 原画 at position 0 down to 144P at 9; a label's position is the smallest
     * level an entry may have to match, e.g. the 720P label at position 5 accepts levels 5 and up.
     */
    val bList = listOf("原画","原画(转码)","4k 超清", "2k 超清", "1080P 高清", "720P 高清", "480P 清晰", "360P 标清", "240P 流畅", "144P 流畅")

    /**
     * Buckets a pixel height by upper bounds: 1080 is not below 1080 but is below 2160, so it
     * gives "2.超清"; 2160 and up give "1.原画".
     */
    fun sizeMaxQuality(height: Int): String {
        return when {
            height < 720 -> "4.标清"
            height < 1080 -> "3.高清"
            height < 2160 -> "2.超清"
            else -> "1.原画"
        }
    }

    /**
     * Starts from the first prefer, then a "remux" option wins at once; otherwise the last option
     * that is neither "t_origin" nor empty is kept. [t_origin, hls, mp4] ends on mp4 and [hls,
     * remux, mp4] on remux; an empty list leaves videoPrefers unchanged, and matching is
     * case-sensitive.
     */
    fun selectedVideoPlay(prefers: List<VideoPrefer>) {
        if (prefers.isNotEmpty()) {
            videoUrlEntity.selectedVideoPlay.videoPrefers = prefers.first()
            prefers.forEach {

                if (it.option == "remux") {
                    videoUrlEntity.selectedVideoPlay.videoPrefers = it
                    return
                } else if (it.option != "t_origin" && it.option != "") {
                    videoUrlEntity.selectedVideoPlay.videoPrefers = it
                }
            }
        }
    }

    /**
     * Adds listeners to the current exoPlayer only; init and resetExoPlayer each call it once per
     * player, and a second call on the same player would add a second set of listeners.
     */
    fun initPlayerListener(){
        if (isLogger) {
            exoPlayer.addAnalyticsListener(EventLogger())
        }
        //状态监听
        exoPlayer.addListener(
            object : Player.Listener {
                override fun onAudioSessionIdChanged(id: Int) {
                }

                override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {
                }

                override fun onAvailableCommandsChanged(availableCommands: Player.Commands,) {

                }

                override fun onIsLoadingChanged(isLoading: Boolean) {

                }

                @Deprecated("Deprecated in Java",
                )
                override fun onLoadingChanged(isLoading: Boolean) {

                }

                override fun onCues(cueGroup: CueGroup) {

                }
                @Deprecated("Deprecated in Java")
                override fun onCues(cues: MutableList<Cue>) {

                }

                override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long,) {

                }

                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters,) {

                }

                @Deprecated("Deprecated in Java",
                )
                override fun onPlayerStateChanged(
                    playWhenReady: Boolean,
                    playbackState: Int,
                ) {

                }

                override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                }

                override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {
                }

                override fun onMetadata(metadata: Metadata) {
                }

                override fun onTimelineChanged(
                    timeline: Timeline,
                    reason: Int,
                ) {
                }

                // When isOrigin is set, any video track whose support string is not "YES", meaning
                // not fully handled, clears isOrigin and loads playUrl again through
                // selectedPlayerUrl; later track changes skip the check. Every call also tells
                // barListen whether more than one audio group exists.
                override fun onTracksChanged(tracks: Tracks) {

                    val filteredAudioTracks = tracks.groups.filter {
                        it.mediaTrackGroup.type == C.TRACK_TYPE_AUDIO
                    }
                    val filteredTextTracks = tracks.groups.filter {
                        it.mediaTrackGroup.type == C.TRACK_TYPE_TEXT
                    }

                    if (videoUrlEntity.selectedVideoPlay.isOrigin){
                        val filterVideoTracks = tracks.groups.filter {
                            it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO
                        }

                        for (groupIndex in filterVideoTracks.indices) {
                            val trackgroup = filterVideoTracks[groupIndex]

                            for (trackIndex in 0 until trackgroup.length) {
                                val formatSupport = Util.getFormatSupportString(
                                    trackgroup.getTrackSupport(trackIndex),
                                )
                                val sampleMimeType = trackgroup.getTrackFormat(trackIndex).sampleMimeType
                                // 原画轨道无法解码时改为非原画重新播放
                                if (formatSupport!="YES") {
                                    videoUrlEntity.selectedVideoPlay.isOrigin = false
                                    selectedPlayerUrl(false)
                                }
                            }
                            
                        }

                    }

                    if (filteredAudioTracks.size > 1) {
                        barListen.invoke(true)
                    } else {
                        barListen.invoke(false)
                    }

                }

                override fun onEvents(
                    player: Player,
                    events: Player.Events,
                ) {
                }

                override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {
                }

                override fun onDeviceVolumeChanged(
                    volume: Int,
                    muted: Boolean,
                ) {
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying) {
                        println("playing")
                        // Only the start of playback is reported; pausing only prints.
                        audioSessionListen.invoke(true)
                    } else {
                        println("noplaying")
                    }
                }

                override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int,) {
                }

                override fun onPlayWhenReadyChanged(
                    playWhenReady: Boolean,
                    reason: Int,
                ) {
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            // 播放器处于空闲状态
                            XLog.tag("Player State").d("Idle state, unable to play from current position. Checking resources...",)

                            // Idle reports true to proxyListen; the READY branch reports false.
                            proxyListen.invoke(true)
                        }
                        Player.STATE_BUFFERING -> {
                            // 播放器正在缓冲
                            XLog.tag("Player State").d("Buffering state,waiting..."+"count$stallThresholdCount stallThresholdDuration:$stallThresholdDuration")
                            // Repeated BUFFERING without a READY in between counts once and keeps
                            // the first start time and timer.
                            if (!isBuffering) {
                                isBuffering = true
                                stallThresholdCount++
                                bufferStartTime = System.currentTimeMillis()
                                stallThresholdDurationJob()
                            }

                        }
                        Player.STATE_READY -> {
                            // Cancelled first so the 3-second timer cannot downgrade after
                            // buffering has ended.
                            job?.cancel()
                            isSelectedFirst=false
                            // 播放器准备好并可以开始播放
                            if (isBuffering) {
                                isBuffering = false
                                val currentTimeMillis = System.currentTimeMillis()
                                // Example: buffering from 10,000 to 14,500 ms gives 4,500, which
                                // passes the 3,000 ms check below.
                                stallThresholdDuration = currentTimeMillis-bufferStartTime
                                XLog.tag("Player State").d("Buffering ended. Duration: $stallThresholdDuration ms")

                            }
                            proxyListen.invoke(false)
                            // A pending resume position is consumed here; the seek it starts
                            // raises a seek discontinuity, which clears isClearStall so the next
                            // READY resets the counters.
                            if (position!=0L){
                                exoPlayer.seekTo(position*1000)
                                position=0L
                            }else{
                                if (isClearStall==false){
                                    stallThresholdCount=0
                                    stallThresholdDuration=0L
                                }
                                isClearStall=true
                            }

                            // Reports through stallListen after the second counted episode or one
                            // longer than 3,000 ms; exactly 3,000 does not pass. Counters and
                            // isClearStall are reset so the next report needs new stalls.
                            if (stallThresholdCount >=2||stallThresholdDuration>3*1000){
                                stallThresholdCount=0
                                stallThresholdDuration=0L
                                isClearStall=false
                                stallListen.invoke(false)
                            }
                            XLog.tag("Player State").d("Ready state, ready to play from current position.")
                        }
                        Player.STATE_ENDED -> {
                            // screenLListen gets true once the whole item has played.
                            XLog.tag("Player State").d("Ended state, playback finished.")
                            // 播放器完成播放整个媒体项目
                            screenLListen.invoke(true)
                        }
                    }

                }

                override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean,) {

                }

                override fun onRepeatModeChanged(repeatMode: Int) {

                }

                override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean,) {

                }

                // Only ExoPlaybackException is handled. Source errors from an HTTP open failure or
                // a non-HTTP cause go to resetUrl, HTTP read, close and other types only pause,
                // and non-source errors pause and then go to resetUrl; each resetUrl path runs
                // once until firstPlay is set again.
                override fun onPlayerError(error: PlaybackException) {
                    XLog.tag("Player State").e(error.toString())
                     if(error is ExoPlaybackException) {
                                if(error.type== ExoPlaybackException.TYPE_SOURCE) {
                                   if(error.cause is HttpDataSource.HttpDataSourceException) {
                                        (error.cause as HttpDataSource.HttpDataSourceException).let {
                                            when (it.type) {
                                                HttpDataSource.HttpDataSourceException.TYPE_OPEN -> {
                                                    //url无法连接
                                                    if (firstPlay) {
                                                        firstPlay = false
                                                        resetUrl()

                                                    }
                                                }

                                                HttpDataSource.HttpDataSourceException.TYPE_READ -> {
                                                    exoPlayer.pause()

                                                }

                                                HttpDataSource.HttpDataSourceException.TYPE_CLOSE -> {
                                                    exoPlayer.pause()

                                                }

                                                else -> {
                                                    //不知名错误
                                                    exoPlayer.pause()

                                                }

                                            }
                                        }
                                    }else{
                                        if (firstPlay){
                                            firstPlay = false
                                            resetUrl()
                                       }


                                   }
                                } else {
                                    //如果不是连接错误，就直接走断开
                                    exoPlayer.pause()
                                    //不是 源头问题 且 播放
                                   if (firstPlay){
                                        firstPlay = false
                                        resetUrl()
                                    }


                                }
                     }


                }

                override fun onPlayerErrorChanged(error: PlaybackException?) {

                }

                @Deprecated("Deprecated in Java",
                )
                override fun onPositionDiscontinuity(reason: Int) {
                }

                override fun onPositionDiscontinuity(
                    oldPosition: Player.PositionInfo,
                    newPosition: Player.PositionInfo,
                    reason: Int,
                ) {
                    // A user seek marks the stall counters for clearing at the next READY, so
                    // buffering caused by the seek is not counted as a stall.
                    if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                        // 拖动进度条或点击跳转
                        println(newPosition)
                        isClearStall=false
                    }
                }

                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int,) {
                    if (reason ==10){
                        println("exoplayer error"+mediaItem?.mediaId)
                    }
                }

                override fun onVolumeChanged(volume: Float) {

                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {

                }

                override fun onSurfaceSizeChanged(width: Int, height: Int) {

                }

                override fun onRenderedFirstFrame() {

                }

                override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long,) {

                }

                override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {

                }

                override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters,) {

                }
            }
        )
    }

    /**
     * Clears the counters like the READY threshold branch but passes isSelectedFirst to
     * stallListen instead of false.
     */
    private fun resetStall() {
        stallThresholdCount = 0
        stallThresholdDuration = 0
        isClearStall = false
        stallListen(isSelectedFirst )
    }

    fun getVideoProgress(): Long {
        return exoPlayer.currentPosition
    }

    /**
     * i = true first releases and rebuilds the player. The item type follows playUrl: an m3u8
     * ending gives an HLS item stored in hlsMediaItem, anything else a plain item stored in
     * mediaItem. setItem true replaces the whole playlist and false replaces index 0 only; it then
     * prepares and applies playWhenReady, on the main thread.
     */
    fun selectedPlayerUrl(i: Boolean,
        playWhenReady: Boolean = true, setItem: Boolean =false) {
        if (i) resetExoPlayer()

        val playUrl = videoUrlEntity.selectedVideoPlay.playUrl
        // The test is on the raw string and case-sensitive: a URL ending in .m3u8?t=1 takes the
        // plain branch, and the media source factory decides the format.
        if (playUrl.endsWith("m3u8")){
            val m3u8Item = MediaItem.Builder()
                .setMimeType("application/x-mpegURL")
                .setUri(playUrl.toUri())
                .build()

            hlsMediaItem = m3u8Item
            if (setItem){
                exoPlayer.setMediaItem(m3u8Item)
            }else{
                exoPlayer.replaceMediaItem(0,m3u8Item)
            }

        }else{
            val mediaItem = MediaItem.Builder()
                .setUri(playUrl.toUri())
                .build()
            this.mediaItem=mediaItem
            if (setItem){
                exoPlayer.setMediaItem(mediaItem)
            }else{
                exoPlayer.replaceMediaItem(0,mediaItem)
            }
        }


        exoPlayer.prepare()
        exoPlayer.playWhenReady = playWhenReady

    }

    /**
     * Runs on each new buffering episode and replaces any earlier timer. After 3 s of unbroken
     * buffering it moves to the last uuidList entry on the main thread: clears isOrigin, stores
     * the level, reports the title, picks its prefer and passes the entry to trackListen. It does
     * not load a new item itself.
     */
    fun stallThresholdDurationJob() {
        //超时3秒以上 播放速度较慢
        job?.cancel()
        job =
            CoroutineScope(Dispatchers.IO).launch {
                delay(3 * 1000)
                // The 3-second delay alone is not the test: bufferStartTime is read again after
                // it, so the downgrade only fires when the current buffering episode began 3000 ms
                // ago or more (right after the delay the clocks may read exactly 3000). A
                // STATE_READY in between cancels this job before it gets here.
                if (System.currentTimeMillis() - bufferStartTime >= 3 * 1000) {
                    withContext(Dispatchers.Main) {
                        // With fewer than two entries nothing changes.
                        if (videoUrlEntity.uuidList.size > 1) {
                            videoUrlEntity.selectedVideoPlay.isOrigin = false
                            if (videoUrlEntity.uuidList.last().prefers.isNotEmpty()){
                                videoUrlEntity.selectedVideoPlay.level = videoUrlEntity.uuidList.last().level
                                selectedListen.invoke(videoUrlEntity.uuidList.last().blurTitle)
                                selectedVideoPlay(videoUrlEntity.uuidList.last().prefers)
                            }
                            // Called even when the last entry has no prefers, in which case level
                            // and title stay as they were.
                            trackListen(videoUrlEntity.uuidList.last())

                        }
                    }
                }
            }
    }

    /**
     * Moves to the last uuidList entry the same way the stall timer does, but only while P2P is
     * connected; otherwise it pauses. It runs on the calling thread, the main thread when called
     * from the player listener.
     */
    fun resetUrl() {
        val ips = P2pStateHolder._mDnsAddrList
        // p2p连接
        if (!P2pStateHolder._isP2pConnected.get()) {
            exoPlayer.pause()
            return
        }
        if (videoUrlEntity.uuidList.size > 1) {
            videoUrlEntity.selectedVideoPlay.isOrigin = false
            // 从最后开始选择 降级
            if (videoUrlEntity.uuidList.last().prefers.isNotEmpty()){
                videoUrlEntity.selectedVideoPlay.level = videoUrlEntity.uuidList.last().level
                selectedListen.invoke(videoUrlEntity.uuidList.last().blurTitle)
                selectedVideoPlay(videoUrlEntity.uuidList.last().prefers)
            }
            trackListen(videoUrlEntity.uuidList.last())
        }
    }

    /**
     * Takes the text after the last dot of the URI path, case-sensitive: a path ending in /en.vtt
     * gives text/vtt, while .SRT or a path with no dot gives text/x-unknown.
     */
    fun setMimeTypes(url: String): String {
        val ext = url.toUri().path?.substringAfterLast(".")
        return when (ext) {
            "srt" -> "application/x-subrip"
            "vtt" -> "text/vtt"
            "ass" -> "text/x-ssa"
            "ssa" -> "text/x-ssa"
            "ttml" -> "application/ttml+xml"
            else -> "text/x-unknown"
        }
    }

    /**
     * Caps the video size at the mapped video track whose height is nearest to height, keeping the
     * first track found on ties: tracks of 720 and 1080 with a request of 1000 give diffs 280 and
     * 80, so the cap becomes that 1080 track's size. Height 0 or no mapped tracks leave the
     * parameters unchanged.
     */
    fun selectResolution(height: Int) {
        if (height == 0) return
        val builder = trackSelector.getParameters().buildUpon()

        var width = 0
        var restHeight = 0

        val mappedTrackInfo = trackSelector.currentMappedTrackInfo
        if (mappedTrackInfo != null) {
            var leastDiff = Int.MAX_VALUE
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO) {
                    val groups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    for (groupIndex in 0 until groups.length) {
                        val group = groups[groupIndex]
                        for (trackIndex in 0 until group.length) {
                            val format = group.getFormat(trackIndex)
                            val diff = Math.abs(format.height - height)
                            if (diff < leastDiff) {
                                leastDiff = diff
                                restHeight = format.height
                                width = format.width
                            }
                        }
                    }
                }
            }

            if (leastDiff != Int.MAX_VALUE) {
                builder.setMaxVideoSize(width, restHeight)
                trackSelector.setParameters(builder.build())
            }
        }
    }

    /**
     * 判断编解码器名称是否在支持列表中
     */
    fun isSupportedCodec(codec: String): Boolean {
        // Lowercases and strips every non-alphanumeric character before an exact match: "H.265"
        // becomes "h265" and matches, while "avc1" or "hevc_main" does not.
        val codecWithoutAudioPrefix = codec.lowercase(Locale.ROOT)
        val cleanedCodec =
            Pattern.compile("[^a-z0-9]")
                .matcher(codecWithoutAudioPrefix)
                .replaceAll("")
        return SUPPORTED_CODECS.any { it == cleanedCodec }
    }

    private val SUPPORTED_CODECS =
        listOf(
            "h264",
            "avc",
            "x264",
            "h265", // H.265
            "hevc",
            "x265",
            "vp8", // VP8 编码
            "vp9",
            "av1", // AV1 编码
        )

    /**
     * Looks only at the first decoder listing video/hevc and compares its largest width and height
     * with the first video_infos entry: 4096 x 2304 limits cover 3840 x 2160, giving true. No such
     * decoder, no video capabilities or any exception, including an empty video_infos inside the
     * try, give false.
     */
    fun is4KSupported(): Boolean {
        // 获取 MediaCodecList 实例，ALL_CODECS 用于获取全部编解码器
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)

        // 筛选出所有解码器中支持指定类型的解码器
        return codecList.codecInfos.filterNot { it.isEncoder } // 排除编码器，仅解码器
            .firstOrNull { it.supportedTypes.contains("video/hevc") }// 查找支持 HEVC 的解码器
            ?.run {
                try {
                    // 获取该解码器的视频能力信息
                    getCapabilitiesForType("video/hevc")?.videoCapabilities?.let { capabilities ->
                        // 检查最大支持的宽度和高度是否满足视频分辨率
                        val widthSupported = capabilities.supportedWidths.upper >= videoUrlEntity.videoPlaySectorEntity.video_infos.first().width
                        val heightSupported = capabilities.supportedHeights.upper >= videoUrlEntity.videoPlaySectorEntity.video_infos.first().height
                        widthSupported && heightSupported // 如果宽高满足视频分辨率，返回 true
                    } ?: false // 如果视频能力为空，返回 false
                } catch (e: Exception) {
                    false // 如果在检查过程中出现异常，返回 false
                }
            } ?: false // 如果没有找到支持 HEVC 的解码器，返回 false
    }

    /**
     * Rebuilds both lists from every codec on the device, encoders included: types are split by
     * their audio/ or video/ prefix and stored without it, avc also adds avc1, aac and mp3 are
     * always added, and duplicates are dropped.
     */
    fun getCodecSupported() {
        // 清空之前的列表，避免重复
        audioMimeTypes.clear()
        videoMimeTypes.clear()

        val audioTypes = mutableListOf<String>()
        val videoTypes = mutableListOf<String>()
        // 获取 MediaCodecList
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        // 遍历所有编解码器
        for (codecInfo in codecList.codecInfos) {
            // 遍历每个编解码器支持的类型
            for (type in codecInfo.supportedTypes) {
                when {
                    type.startsWith("audio/", ignoreCase = true) -> {
                        audioTypes.add(type.removePrefix("audio/"))
                    }
                    type.startsWith("video/", ignoreCase = true) -> {
                        var videoType = type.removePrefix("video/")
                        if (videoType == "avc"){
                            videoTypes.add("avc1")
                        }
                        videoTypes.add(videoType)
                    }
                }
            }
        }
        audioTypes.add("aac")
        audioTypes.add("mp3")
        // 将结果存入成员变量
        audioMimeTypes.addAll(audioTypes.distinct())
        videoMimeTypes.addAll(videoTypes.distinct())

        // 打印结果
        XLog.tag("mimeType").d("Audio: ${audioMimeTypes.distinct()}")
        XLog.tag("mimeType").d("Video: ${videoMimeTypes.distinct()}")
    }


    /**
     * Exact match after removing an optional video/ prefix, so "video/dolby-vision" and
     * "dolby-vision" both match that entry.
     */
    fun isVideoSupported(video: String): Boolean {
        val codecWithoutAudioPrefix = video.removePrefix("video/")
        return videoMimeTypes.any { it == codecWithoutAudioPrefix }
    }
    /**
     * Audio counterpart: "audio/mp4a-latm" is looked up as "mp4a-latm".
     */
    fun isCodecSupported(codec: String): Boolean {
        val codecWithoutAudioPrefix = codec.removePrefix("audio/")
        return audioMimeTypes.any { it == codecWithoutAudioPrefix }
    }
    /**
     * Uses a new OkHttpClient per call and passes false on a failed call, otherwise a Double from
     * OkHttp's callback thread. The speed is a fixed 15 MiB, 15,728,640, divided by the read time
     * in ms times 1000, not the bytes received: a 1,000 ms read gives 15,728,640.
     */
    fun testNetworkSpeed(url: String, completion: (data: Any) -> Unit) {
        val client = OkHttpClient()
        val request =
            Request.Builder()
                .url(url)
                .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                completion(false)
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val bytesPerSecond = 1024 * 1024 * 15 // 15MB/s

                val elapsedTime = measureTimeMillis {
                    response.body?.bytes()
                }

                val speed = (bytesPerSecond.toDouble() / elapsedTime.toDouble()) * 1000
                completion(speed)
            }
        })
    }
    /**
     * Releases the current player and builds one with the same settings, then resets firstPlay and
     * the stall counters and reattaches the listeners. The new player has an empty playlist, and
     * this must run on the main thread.
     */
    fun resetExoPlayer() {
            exoPlayer.release()
            firstPlay=true

        exoPlayer =
                ExoPlayer.Builder(context, renderersFactory)
                    .setLoadControl(loadControl)
                    .setSeekForwardIncrementMs(10000)
                    .setSeekBackIncrementMs(10000)
                    .setTrackSelector(trackSelector)
                    .setLooper(Looper.getMainLooper())
                    .setMediaSourceFactory(
                        DefaultMediaSourceFactory(OkHttpDataSourceFactory(context)),
                    ).build()

            stallThresholdCount = 0
            stallThresholdDuration = 0

            isClearStall = false
            initPlayerListener()


    }

    /**
     * Drops the stored items, resets firstPlay and the stall state and cancels the stall timer;
     * the player itself is neither stopped nor released here.
     */
    fun stop() {
        // 释放资源
        try {
            // 清理未使用的媒体资源
            hlsMediaSource = null
            hlsMediaItem = null
            mediaItem = null

            firstPlay=true
            stallThresholdCount = 0
            stallThresholdDuration = 0
            isClearStall=false
            job?.cancel()
        } catch (e: Exception) {
            // 处理可能的异常
            XLog.e("ExoPlayer release error: ${e.message}")
        }
    }
}
