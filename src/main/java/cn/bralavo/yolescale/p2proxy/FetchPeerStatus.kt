/*
 * Flutter channel handler that fetches a peer's status string from P2proxy, records it in
 * P2pStateHolder.pingInfo and returns it to the caller. Any failure leaves the status as "{}".
 */
package cn.bralavo.yolescale.p2proxy

import cn.bralavo.yolescale.p2pnetwork.P2pStateHolder

import com.elvishew.xlog.XLog

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import p2proxy.P2proxy

suspend fun fetchPeerStatus(call: MethodCall, result: MethodChannel.Result) {
    val peerId = call.argument<String>("peerId")

    // Stays "{}" when the call throws, including when it returns null and the !! fails.
    var peerStatus = "{}"
    try {
        // A missing peerId reaches P2proxy as the text "null".
        peerStatus = P2proxy.getPeerStatus(peerId.toString())!!
    } catch (e: Exception) {
        XLog.tag("P2PServiceManager").e("peerStatus err: $e")
    }
    // Written before the empty-id check, so pingInfo changes even when "{}" is returned.
    P2pStateHolder.pingInfo.set(peerStatus)
    withContext(Dispatchers.Main) {
        if (peerId != "") {
            result.success(peerStatus)
        } else {
            result.success("{}")
        }
    }
}
