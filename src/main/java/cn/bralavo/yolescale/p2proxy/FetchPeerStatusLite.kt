/*
 * Same flow as fetchPeerStatus but through getPeerStatusLite, writing into the same pingInfo
 * holder, so whichever handler runs last sets it.
 */
package cn.bralavo.yolescale.p2proxy

import cn.bralavo.yolescale.p2pnetwork.P2pStateHolder

import com.elvishew.xlog.XLog

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import p2proxy.P2proxy

suspend fun fetchPeerStatusLite(call: MethodCall, result: MethodChannel.Result) {
    val peerId = call.argument<String>("peerId")

    var peerStatus = "{}"
    try {
        // A missing peerId becomes "null", and a null reply trips !! into the catch.
        peerStatus = P2proxy.getPeerStatusLite(peerId.toString())!!
    } catch (e: Exception) {
        XLog.tag("P2PServiceManager").e("peerStatus err: $e")
    }
    P2pStateHolder.pingInfo.set(peerStatus)
    withContext(Dispatchers.Main) {
        // A null peerId is not equal to "", so it still returns peerStatus.
        if (peerId != "") {
            result.success(peerStatus)
        } else {
            result.success("{}")
        }
    }
}
