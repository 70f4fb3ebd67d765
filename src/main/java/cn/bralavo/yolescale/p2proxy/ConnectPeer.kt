/*
 * Flutter channel handler that asks P2proxy to connect to all addresses of the peer named by the
 * "peerId" argument, then answers the call with an empty string on the Main dispatcher whether or
 * not the connect threw.
 */
package cn.bralavo.yolescale.p2proxy

import com.elvishew.xlog.XLog

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import p2proxy.P2proxy

suspend fun connectPeer(call: MethodCall, result: MethodChannel.Result) {
    try {
        val peerId = call.argument<String>("peerId")
        P2proxy.connectAllAddrs(peerId, 6L)
        // The reply goes through the Main dispatcher because Flutter channel results are delivered
        // on the platform thread.
        withContext(Dispatchers.Main) {
            result.success("")
        }
    } catch (e: Exception) {
        // A failure is only logged, so the caller gets the same empty reply as on success.
        XLog.tag("P2PServiceManager").e("connectAllAddrs error: ${e.message}")
        withContext(Dispatchers.Main) {
            result.success("")
        }
    }
}
