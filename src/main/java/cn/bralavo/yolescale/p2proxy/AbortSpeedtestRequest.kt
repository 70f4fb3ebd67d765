/*
 * Copies speedtest settings from a Flutter method call into a `SpeedtestArgs` and passes them to
 * `P2proxy.abortSpeedtest`. Any exception from that call is logged, and the Flutter caller then
 * gets an empty-string reply.
 */
package cn.bralavo.yolescale.p2proxy

import com.elvishew.xlog.XLog
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import p2proxy.P2proxy
import p2proxy.SpeedtestArgs

suspend fun abortSpeedtestRequest(call: MethodCall, res: MethodChannel.Result) {
    // `peerId` is required: if it is missing, `!!` throws here, before the try block, so no reply
    // is sent.
    val peerId = call.argument<String>("peerId")!!
    val type = call.argument<Int>("type")?.toLong() ?: 0L
    // Defaults to 100 * 1024 * 1024 = 104,857,600 when absent. It is read as `Number`, so a value
    // too large for `Int` still converts to `Long`.
    val totalSize = call.argument<Number>("totalSize")?.toLong() ?: 100 * 1024 * 1024L
    val chunkSize = call.argument<Int>("chunkSize")?.toLong() ?: 5 * 1024 * 1024L
    val timeout = call.argument<Int>("timeout")?.toLong() ?: 10_000L
    val remoteAddr = call.argument<String>("remoteAddr") ?: ""

    try {
        val args = SpeedtestArgs()
        args.peerId = peerId
        args.type = type
        args.totalSize = totalSize
        args.chunkSize = chunkSize
        args.timeout = timeout
        args.remoteAddr = remoteAddr
        P2proxy.abortSpeedtest(args)
    } catch (e: Exception) {
        XLog.tag("P2PServiceManager")
            .e("abort speedtest err: ${e.message}")
    }

    // This runs whether or not the abort succeeded, so the caller cannot detect a failure from the
    // reply.
    res.success(
        ""
    )
    }
