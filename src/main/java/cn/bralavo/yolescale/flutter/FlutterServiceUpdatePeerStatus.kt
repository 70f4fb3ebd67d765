/*
 * After a three-second wait, queries the peer's status. Unless it reports status 2, it retries the
 * BLE link with the saved identifier and tells Flutter whether the retry worked.
 */
package cn.bralavo.yolescale.flutter

import cn.bralavo.yolescale.p2pnetwork.P2pStateHolder
import cn.bralavo.yolescale.p2proxy.P2PServiceManager
import cn.bralavo.yolescale.utils.MethodChannelManager
import com.elvishew.xlog.XLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import p2proxy.P2proxy

suspend fun updatePeerStatus(peerId: String) {
    delay(3_000)

    val peerStatus = try {
        P2proxy.getPeerStatus(peerId)!!
    } catch (e: Exception) {
        "{}".also {
            XLog.tag("P2PServiceManager").e("peerStatus err: ", e)
        }
    }
    // This is a text match on the status JSON; a failed query gives "{}", which falls through to
    // the retry.
    if (peerStatus.contains("\"status\":2")) {
        return
    }

    val id = P2pStateHolder._savedIdentifier.get()
    if (id != null && id.isNotEmpty()) {
        val success = P2PServiceManager.libP2pBleFactory(id)
        withContext(Dispatchers.Main) {
            // The retry counts as a success when the returned string is not empty.
            val data = mapOf("success" to success.isEmpty().not())
            MethodChannelManager.channel?.invokeMethod("bleStatus", data)
            // Clearing the identifier after the report means each saved identifier is retried only
            // once.
            P2pStateHolder._savedIdentifier.set(null)
        }
    }
}
