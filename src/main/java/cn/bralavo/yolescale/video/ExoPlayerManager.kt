package cn.bralavo.yolescale.video

import androidx.media3.common.util.UnstableApi
import com.elvishew.xlog.XLog
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

@UnstableApi
 class ExoPlayerManager {

    /**
     * The completion gets bits per second, or 0.0 on failure, read error or missing body.
     */
    class NetworkSpeedCallback(private val completion: (Double) -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            completion(0.0)
        }

        override fun onResponse(call: Call, response: Response) {
            response.body?.let { responseBody ->
                try {
                    XLog.tag("Player Blur").i("开始读取响应体的全部字节数据")
                    val contentLength = responseBody.contentLength()
                    val inputStream: InputStream = responseBody.source().inputStream()
                    val byteArray = ByteArray(DEFAULT_BUFFER_SIZE)
                    var fileContent = 0
                    var curBytes: Int? = 0
                    // Reading stops at half the declared length or end of stream; if the length is
                    // unknown (-1), the half is 0 and nothing is read.
                    while (fileContent < contentLength/2 && inputStream.read(byteArray).also { curBytes = it } != -1) {
                        fileContent += curBytes!!
                    }
                    val endTime: Long = System.currentTimeMillis()
                    // Timing starts when the request was sent, so connection and server delay
                    // count too.
                    val elapsedTime = endTime - response.sentRequestAtMillis
                    // The speed is computed only when the elapsed time is positive.
                    if (elapsedTime > 0) {
                        // 计算带宽（bps）
                        val networkSpeedMbps  = (fileContent * 8 / elapsedTime * 1000 ) // 转换为比特/秒
                        XLog.tag("Player Blur")
                            .i("FileContent:${fileContent}==${contentLength} Speed: $networkSpeedMbps bps, Elapsed: $elapsedTime ms")
                        completion(networkSpeedMbps.toDouble())
                    }
                } catch (e: IOException) {
                    XLog.tag("Player Blur").i("Error reading response body: ${e.message}")
                    completion(0.0)
                }
            } ?: run {
                completion(0.0)
            }
        }
    }


    /**
     * Only HTTP 200 counts as valid; any exception, including a malformed URL, gives false.
     */
    private suspend fun isUrlValid(url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val urlObj = URL(url)
            (urlObj.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
            }.responseCode == HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun preparePlayerUrl(isUuidList: Boolean, level: Int) {
        val selectedForMbps =
            if (!isUuidList) selectedForVideoPlay() else selectedForVideoPlay(level)
        // Player calls run on the main thread.
        withContext(Dispatchers.Main) {
            // With no matching choice, the original quality is played.
            if (selectedForMbps == null) {
                // 播放原画
                if (mediaItem != null) exoPlayer!!.setMediaItem(mediaItem!!)
                selectedListen("原画")
                // 准备播放
                exoPlayer!!.prepare()
                exoPlayer!!.playWhenReady = true
            } else {
                XLog.tag("Player Blur").i("selectedForMbps为 ${selectedForMbps.blurTitle}")
                // 选择模糊处理点击
                if (selectedForMbps.blurTitle == "原画") {
                    // 播放原画
                    selectedListen("原画")
                    selectedPlayerUrl(false, isPlay = true)
                } else {
                    // 查找到接近期望的值 直接重新赋值TrackInformation
                    selectedListen(selectedForMbps.blurTitle)
                    trackListen(selectedForMbps)
                }
            }
        }
    }

    /**
     * Clears the stall counters and the clear flag before notifying the listener.
     */
    private fun resetStall() {
        stallThresholdCount = 0
        stallThresholdDuration = 0
        clearStall = false
        stallListen(isSelectedFirst )
    }


}
