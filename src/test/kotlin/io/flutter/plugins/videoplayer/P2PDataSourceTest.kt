/*
 * Reads media through the app's OkHttp-based data sources against a MockWebServer on loopback, and
 * checks the path, Host and Range headers that arrive. tunnel() builds a SocketFactory that
 * connects every socket to one local port, so URLs with .yolep2p hosts reach the mock server. Two
 * OkHttpP2PDataSource classes are tested, the one in cn.bralavo.yolescale.video and the one in
 * this package; each takes a client, a UnixSocketFactory and a DefaultHttpDataSource fallback.
 * readAll opens, drains and closes a source.
 */
package io.flutter.plugins.videoplayer

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import org.robolectric.RuntimeEnvironment
import cn.bralavo.yolescale.video.OkHttpDataSourceFactory
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

@RunWith(RobolectricTestRunner::class)
class P2PDataSourceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the OS pick a free port on loopback; each test gets its own server, shut down in
     * stop().
     */
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }

    /** Plays the libp2p socket: whatever host the request names, it reaches this port. */
    private fun tunnel(port: Int = server.port) = object : SocketFactory() {
        // OkHttp creates unconnected sockets and then calls connect, so this override ignores the
        // requested endpoint and keeps only the timeout. The other overloads throw, so any other
        // path fails the test.
        override fun createSocket() = object : Socket() {
            override fun connect(endpoint: SocketAddress?, timeout: Int) =
                super.connect(InetSocketAddress("127.0.0.1", port), timeout)
        }
        override fun createSocket(h: String?, p: Int) = throw UnsupportedOperationException()
        override fun createSocket(h: String?, p: Int, l: java.net.InetAddress?, lp: Int) = throw UnsupportedOperationException()
        override fun createSocket(h: java.net.InetAddress?, p: Int) = throw UnsupportedOperationException()
        override fun createSocket(h: java.net.InetAddress?, p: Int, l: java.net.InetAddress?, lp: Int) = throw UnsupportedOperationException()
    }

    @After fun stop() = server.shutdown()

    @org.junit.Before fun log() = com.elvishew.xlog.XLog.init(com.elvishew.xlog.LogLevel.ALL)

    /**
     * Reads 64 bytes at a time until read returns a negative end-of-input value. close runs only
     * when reading succeeds.
     */
    private fun readAll(source: androidx.media3.datasource.DataSource, spec: DataSpec): String {
        source.open(spec)
        val out = StringBuilder()
        val buf = ByteArray(64)
        while (true) {
            val n = source.read(buf, 0, buf.size)
            if (n < 0) break
            out.append(String(buf, 0, n))
        }
        source.close()
        return out.toString()
    }

    @Test
    fun plainUrlIsReadThroughTheFallbackWithARange() {
        // A spec with position 2 and length 3 asks for bytes 2 through 2+3-1=4, which the 206
        // response answers.
        server.enqueue(MockResponse().setResponseCode(206).setBody("cde"))
        val uri = Uri.parse(server.url("/v/a.mp4").toString())
        val body = readAll(OkHttpDataSourceFactory(context).createDataSource(), DataSpec(uri, 2, 3))
        assertEquals("cde", body)
        assertEquals("bytes=2-4", server.takeRequest().getHeader("Range"))
    }

    @Test
    fun p2pUrlGoesToTheLocalUrlWithTheOriginalHost() {
        server.enqueue(MockResponse().setBody("hello"))
        val client = OkHttpClient.Builder().socketFactory(tunnel()).build()
        val source = cn.bralavo.yolescale.video.OkHttpP2PDataSource(client, UnixSocketFactory(context), DefaultHttpDataSource.Factory().createDataSource())
        // The request path keeps its query, and the Host header keeps the peer host, even though
        // the socket reaches the mock server.
        assertEquals("hello", readAll(source, DataSpec(Uri.parse("http://peer1.yolep2p/media/a.m3u8?t=1"))))
        val request = server.takeRequest()
        assertEquals("/media/a.m3u8?t=1", request.path)
        assertEquals("peer1.yolep2p", request.getHeader("Host"))
    }

    @Test
    fun javaP2pSourceSendsTheRangeToTheLocalUrl() {
        server.enqueue(MockResponse().setResponseCode(206).setBody("llo"))
        val client = OkHttpClient.Builder().socketFactory(tunnel()).build()
        // This class also takes a header map, empty here; the range rule is the same: position 2
        // and length 3 send bytes=2-4.
        val source = OkHttpP2PDataSource(client, UnixSocketFactory(context), DefaultHttpDataSource.Factory().createDataSource(), HashMap<String, String>())
        assertEquals("llo", readAll(source, DataSpec(Uri.parse("http://peer2.yolep2p/b.ts"), 2, 3)))
        val request = server.takeRequest()
        assertEquals("/b.ts", request.path)
        assertEquals("peer2.yolep2p", request.getHeader("Host"))
        assertEquals("bytes=2-4", request.getHeader("Range"))
    }

    @Test
    fun markerUrlWhoseP2pOpenFailsIsReadAndClosedThroughTheFallback() {
        // The app's client dials libp2p.sock, which does not exist here; the Java class falls
        // back on an IOException, so its tunnel is a port nobody listens on.
        val client = OkHttpClient.Builder().socketFactory(UnixSocketFactory(context)).build()
        // Binding and closing port 0 leaves a port with no listener, so this client's connections
        // are refused.
        val refused = OkHttpClient.Builder().socketFactory(tunnel(java.net.ServerSocket(0).use { it.localPort })).build()
        // The /yolep2p/ segment sits in the path of a plain mock-server URL.
        val uri = Uri.parse(server.url("/yolep2p/cams/porch.wav").toString())
        // Runs once for each class, enqueuing one response per run.
        for (java in listOf(false, true)) {
            server.enqueue(MockResponse().setBody("RIFF-porch"))
            var ended = 0
            val fallback = DefaultHttpDataSource.Factory().createDataSource()
            fallback.addTransferListener(object : TransferListener {
                override fun onTransferInitializing(s: DataSource, d: DataSpec, n: Boolean) {}
                override fun onTransferStart(s: DataSource, d: DataSpec, n: Boolean) {}
                override fun onBytesTransferred(s: DataSource, d: DataSpec, n: Boolean, b: Int) {}
                override fun onTransferEnd(s: DataSource, d: DataSpec, n: Boolean) { ended++ }
            })
            val source = if (java) OkHttpP2PDataSource(refused, UnixSocketFactory(context), fallback, HashMap<String, String>())
                else cn.bralavo.yolescale.video.OkHttpP2PDataSource(client, UnixSocketFactory(context), fallback)
            assertEquals("RIFF-porch", readAll(source, DataSpec(uri)))
            assertEquals("/yolep2p/cams/porch.wav", server.takeRequest().path)
            // onTransferEnd counted once shows the fallback was closed exactly once for this run.
            assertEquals("fallback closed (java=$java)", 1, ended)
        }
    }

    @Test
    fun rtspAssetPicksTheRtspFactoryOnlyForClassIdZero() {
        val url = "rtsp://127.0.0.1:8554/live"
        // Only classId 0 yields the RTSP factory; any other id gets DefaultMediaSourceFactory, and
        // the media item keeps the URL unchanged.
        assertTrue(RtspVideoAsset(url, 0).getMediaSourceFactory(context) is RtspMediaSource.Factory)
        assertTrue(RtspVideoAsset(url, 1).getMediaSourceFactory(context) is DefaultMediaSourceFactory)
        assertEquals(url, RtspVideoAsset(url, 1).mediaItem.localConfiguration!!.uri.toString())
    }
}
