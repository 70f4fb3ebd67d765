/*
 * Runs a speedtest through `P2proxy.speedtest`, using arguments from a Flutter method call with
 * defaults filled in, and replies with the string the call returns.
 */
package cn.bralavo.yolescale.p2proxy

import com.elvishew.xlog.XLog
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import p2proxy.P2proxy
import p2proxy.SpeedtestArgs

suspend fun runSpeedtest(call: MethodCall, res: MethodChannel.Result) {
    // A missing `peerId` throws before the try block, so Flutter gets no reply.
    val peerId = call.argument<String>("peerId")!!
    val type = call.argument<Int>("type")?.toLong() ?: 0L
    // The default is 1 * 1024 * 1024 * 1024 = 1,073,741,824, ten times the 100 * 1024 * 1024
    // default used when aborting.
    val totalSize = call.argument<Number>("totalSize")?.toLong() ?: 1 * 1024 * 1024 * 1024L
    val chunkSize = call.argument<Int>("chunkSize")?.toLong() ?: 5 * 1024 * 1024L
    val timeout = call.argument<Int>("timeout")?.toLong() ?: 10_000L
    val remoteAddr = call.argument<String>("remoteAddr") ?: ""
    // Stays empty if `speedtest` throws, so a failure reaches Flutter as an empty-string success.
    var result = ""

    try {
        val args = SpeedtestArgs()
        args.peerId = peerId
        args.type = type
        args.totalSize = totalSize
        args.chunkSize = chunkSize
        args.timeout = timeout
        args.remoteAddr = remoteAddr
        result = P2proxy.speedtest(args)
    } catch (e: Exception) {
        XLog.tag("P2PServiceManager")
            .e("speedtest err: ${e.message}")
    }

    res.success(
        result
    )
    }
