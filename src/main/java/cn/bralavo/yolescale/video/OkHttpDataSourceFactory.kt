/*
 * Supplies Media3 data sources that send P2P URIs through an OkHttp client and all other URIs
 * through a DefaultDataSource built on an HTTP factory. The OkHttp client is created once and
 * shared by every source this factory makes. Each createDataSource call builds a fresh fallback.
 */
package cn.bralavo.yolescale.video

import android.content.Context

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource

import java.util.concurrent.TimeUnit

import io.flutter.plugins.videoplayer.UnixSocketFactory
import okhttp3.OkHttpClient

@OptIn(UnstableApi::class)
class OkHttpDataSourceFactory(private val context: Context) : DataSource.Factory {
    private val TAG = "OkHttpDataSourceFactory"

    private val unixSocketFactory = UnixSocketFactory(context)

    /**
     * Lazy: built on the first createDataSource call and reused by every later call.
     */
    private val okHttpClient: OkHttpClient by lazy { createOkHttpClient() }

    /**
     * 专门用于创建 OkHttpClient 实例的私有方法
     */
    private fun createOkHttpClient(): OkHttpClient {
        // Sockets for every connection come from unixSocketFactory, so all P2P requests from every
        // source go through it.
        return OkHttpClient.Builder()
            .socketFactory(unixSocketFactory)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Handles non-P2P http URIs; file URIs (offline videos) go to DefaultDataSource. Each created
     * data source gets its own fallback instance from this factory.
     */
    private val defaultFactory = DefaultHttpDataSource.Factory()
        .setConnectTimeoutMs(ExoPlayerManager.TIME_OUT_MILLIS)
        .setReadTimeoutMs(ExoPlayerManager.TIME_OUT_MILLIS)
        .setAllowCrossProtocolRedirects(true)
        .setUserAgent("YoleScale/1.0")

    override fun createDataSource(): DataSource {
        return OkHttpP2PDataSource(okHttpClient, unixSocketFactory, DefaultDataSource.Factory(context, defaultFactory).createDataSource())
    }
}
