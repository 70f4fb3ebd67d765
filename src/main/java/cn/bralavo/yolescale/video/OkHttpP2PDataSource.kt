/*
 * Implements a Media3 DataSource that streams P2P URIs as HTTP requests to a local URL produced by
 * the socket factory, and hands other URIs to a fallback. open chooses the path and stores the
 * URI. When the P2P open succeeds, it also stores the OkHttp response, its stream, the remaining
 * byte count and the opened flag. read and close check the same URI and flag to pick between that
 * state and the fallback.
 */
package cn.bralavo.yolescale.video

import android.net.Uri

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException

import com.elvishew.xlog.XLog

import java.io.IOException
import java.io.InputStream

import io.flutter.plugins.videoplayer.UnixSocketFactory
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * P2P URIs are fetched over the local socket through OkHttp. Other URIs, and P2P opens that fail,
 * go to fallbackDataSource. read and close take the path that open took: P2P only while a P2P
 * connection is open.
 */
@OptIn(UnstableApi::class)
internal class OkHttpP2PDataSource(
    private val client: OkHttpClient,
    private val socketFactory: UnixSocketFactory,
    private val fallbackDataSource: DataSource
) : BaseDataSource(true) {

    private val TAG = "OkHttpP2PDataSource"

    /**
     * Set by every open, including fallback opens, and read back by read, close and getUri.
     */
    private var uri: Uri? = null
    private var response: Response? = null
    private var responseStream: InputStream? = null
    /**
     * Bytes still expected from the P2P stream, or C.LENGTH_UNSET when the length is unknown.
     */
    private var bytesRemaining: Long = 0
    /**
     * True only between a successful openP2PConnection and the close that follows it.
     */
    private var opened: Boolean = false

    /**
     * 构建 Range 请求头
     */
    private fun buildRangeHeader(spec: DataSpec): String? {
        val position = spec.position
        val length = spec.length

        if (position == 0L && length == C.LENGTH_UNSET.toLong()) {
            return null
        }

        return buildString {
            append("bytes=")
            append(position)
            append("-")
            if (length != C.LENGTH_UNSET.toLong()) {
                append(position + length - 1)
            }
        }
    }

    /**
     * 关闭当前连接
     */
    private fun closeQuietly() {
        // Each close is guarded separately, so a failure on the stream still lets the response
        // close. Nulling both fields leaves nothing for a later call to close twice.
        try { responseStream?.close() } catch (_: Exception) {}
        try { response?.close() } catch (_: Exception) {}
        responseStream = null
        response = null
    }

    /**
     * 核心：通过本地 OkHttp 连接打开 P2P URI
     */
    @Throws(IOException::class)
    private fun openP2PConnection(spec: DataSpec): Long {
        transferInitializing(spec)
        val p2pUrl = spec.uri.toString()
        val localHttpUrl = socketFactory.convertP2pUrlToHttpUrl(p2pUrl)
        val originalHost = socketFactory.getOriginalHost(p2pUrl) ?: ""

        XLog.tag(TAG).d("打开P2P连接, 本地URL: $localHttpUrl, 原始主机: $originalHost")

        try {
            val requestBuilder = Request.Builder()
                .url(localHttpUrl)
                .header("Host", originalHost)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .apply {
                    if (spec.position != 0L || spec.length != C.LENGTH_UNSET.toLong()) {
                        buildRangeHeader(spec)?.let { rangeValue ->
                            header("Range", rangeValue)
                        }
                    }
                }

            response = client.newCall(requestBuilder.build()).execute()

            // A non-2xx status closes the response and throws. The catch below wraps that
            // exception again, and open then falls back.
            if (!response!!.isSuccessful) {
                val code = response!!.code
                val msg = response!!.message
                closeQuietly()
                throw HttpDataSourceException("HTTP 错误码: $code, 消息: $msg", IOException("HTTP 错误码: $code, 消息: $msg"), spec, HttpDataSourceException.TYPE_OPEN)
            }

            val body = response!!.body ?: throw IOException("响应体为空")
            responseStream = body.source().inputStream()
            opened = true
            transferStarted(spec)

            // With an unset spec length, the body's Content-Length is used. contentLength returns
            // -1 when unknown, which equals C.LENGTH_UNSET, so read then continues until the end
            // of the stream.
            var length = spec.length
            if (length == C.LENGTH_UNSET.toLong()) {
                length = body.contentLength()
            }
            bytesRemaining = length
            return length

        } catch (e: Exception) {
            closeQuietly()
            throw HttpDataSourceException("P2P连接失败: ${e.message}", e as? IOException ?: IOException(e), spec, HttpDataSourceException.TYPE_OPEN)
        }
    }

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        val uriStr = uri.toString()
        // A failed P2P open is logged and retried through the fallback with the same spec. Only a
        // fallback failure reaches the caller.
        if (socketFactory.isP2pUrl(uriStr)) {
            try {
                return openP2PConnection(dataSpec)
            } catch (e: IOException) {
                XLog.tag(TAG).e("P2P 打开失败，回退 fallbackDataSource: ${e.message}")
                closeQuietly()
            }
        }
        return try {
            fallbackDataSource.open(dataSpec)
        } catch (ioe: IOException) {
            throw HttpDataSourceException("Fallback 打开失败: ${ioe.message}", ioe, dataSpec, HttpDataSourceException.TYPE_OPEN)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        val p2pCheckUri = uri ?: return fallbackDataSource.read(buffer, offset, readLength)
        if (!opened || !socketFactory.isP2pUrl(p2pCheckUri.toString())) {
            return fallbackDataSource.read(buffer, offset, readLength)
        }

        // Reads at most the remaining count: with 30 bytes left, a 4096-byte request reads 30. A
        // zero remaining count ends input without touching the stream.
        return if (bytesRemaining != 0L) {
            var toRead = readLength
            if (bytesRemaining != C.LENGTH_UNSET.toLong()) {
                toRead = minOf(bytesRemaining, readLength.toLong()).toInt()
            }
            val bytesRead = try {
                responseStream!!.read(buffer, offset, toRead)
            } catch (e: IOException) {
                throw HttpDataSourceException("读取数据失败", e, DataSpec(p2pCheckUri), HttpDataSourceException.TYPE_READ)
            }
            // End of stream is normal only when the length is unknown. With bytes still expected,
            // it is an error.
            if (bytesRead == -1) {
                if (bytesRemaining != C.LENGTH_UNSET.toLong()) {
                    throw HttpDataSourceException("意外的流结束", IOException("意外的流结束"), DataSpec(p2pCheckUri), HttpDataSourceException.TYPE_READ)
                }
                C.RESULT_END_OF_INPUT
            } else {
                if (bytesRemaining != C.LENGTH_UNSET.toLong()) {
                    bytesRemaining -= bytesRead
                }
                bytesTransferred(bytesRead)
                bytesRead
            }
        } else {
            C.RESULT_END_OF_INPUT
        }
    }

    override fun close() {
        val p2pCloseUri = uri ?: run {
            fallbackDataSource.close()
            return
        }
        // The opened flag is cleared here, so transferEnded fires once per transferStarted and a
        // repeated close goes to the fallback, whose close is harmless.
        if (opened && socketFactory.isP2pUrl(p2pCloseUri.toString())) {
            opened = false
            transferEnded()
            closeQuietly()
        } else {
            fallbackDataSource.close()
        }
    }

    override fun getUri(): Uri? = uri
    override fun getResponseHeaders(): Map<String, List<String>> = emptyMap()
}
