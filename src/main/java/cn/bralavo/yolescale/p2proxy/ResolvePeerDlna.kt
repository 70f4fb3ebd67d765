/*
 * Resolves a peer's dlna mDNS service, records the result in the shared connected flag, and stops
 * the dlna service on every path.
 */
package cn.bralavo.yolescale.p2proxy

import cn.bralavo.yolescale.p2pnetwork.P2pStateHolder

import com.elvishew.xlog.XLog

internal suspend fun resolvePeerDlna(peerId: String) {
    val jmDNSManager = JmDNSManager()
    try {
        val result: String? = jmDNSManager.resolveMDNS(peerId, type = "dlna")
        XLog.tag("P2PServiceManager").d(
            "onPeerConnected  updateConnected($result)"
        )
        // Only the exact string "true" sets connected; null or any other result clears it, and an
        // exception leaves it unchanged.
        if (result == "true") {
            P2pStateHolder._isConnected.set(true)
        }else{
            P2pStateHolder._isConnected.set(false)
        }
    } catch (e: Exception) {
        XLog.tag("P2PServiceManager").d("onPeerConnected  Exception: ${e.message}")
    } finally {
        jmDNSManager.stopMDNS("dlna")
    }
}
