/*
 * Validates a Flutter call's address list and peer id, passes them to P2proxy.addMultiaddrs as a
 * JSON array string, and answers on the main thread, where Flutter expects replies.
 */
package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import p2proxy.P2proxy
import p2proxy.PeerAddrInfo

suspend fun addP2pMultiaddrs(call: MethodCall, result: MethodChannel.Result) {
    val addrs = call.argument<List<String>>("addrs")
    val peerId = call.argument<String>("peerId")
    val connect = call.argument<Boolean>("connect")
    // Null or empty addrs or peerId end the call with INVALID_ARGUMENT before P2proxy is touched;
    // a missing connect flag falls back to false.
    if (addrs.isNullOrEmpty() || peerId.isNullOrEmpty()) {
        withContext(Dispatchers.Main) {
            result.error("INVALID_ARGUMENT", "addrs or peerId is null or empty", null)
        }
        return
    }
    try {
        val peerAddrInfo = PeerAddrInfo()
        peerAddrInfo.multiAddrsJSON = JSONArray(addrs).toString()
        P2proxy.addMultiaddrs(peerId, peerAddrInfo, connect ?: false)
        withContext(Dispatchers.Main) { result.success("") }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            result.error("ADD_MULTIADDRS_ERROR", e.message, null)
        }
    }
}
