/*
 * Answers the proxy library's peer-finding callback by resolving a peer's addresses over mDNS and
 * passing them to P2proxy.addMultiaddrs. findPeer reads the first id from a JSON array and blocks
 * its caller while findPeerInternal runs. The volatile isFindAddrs flag marks a lookup in progress
 * and is cleared when findPeer returns.
 */
package cn.bralavo.yolescale.p2proxy

import cn.bralavo.yolescale.p2pnetwork.NetworkCheckerUtil

import com.alibaba.fastjson.JSON

import com.elvishew.xlog.XLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

import p2proxy.P2proxy
import p2proxy.PeerAddrInfo

class FinderCallback : p2proxy.FinderCallback {

    @Volatile
    var isFindAddrs = false

    private val jmDNSManager = JmDNSManager()

    fun throwIfRecycled() {
        // Throws IllegalStateException while a lookup is in progress.
        check(!isFindAddrs) { "Already released" }
    }

    private suspend fun CoroutineScope.findPeerInternal(peerId: String?) {
        if (!NetworkCheckerUtil.isWifiConnected()) {
            return
        }
        try {
            XLog.tag("P2PServiceManager").d("mDnsService JmDNS 第3步-mDnsService peerid $peerId")
            // A null id makes !! throw, which the catch below logs.
            val addrs: String = jmDNSManager.resolveMDNS(peerId!!, type = "p2p")
            if (addrs.length > 0) {
                XLog.tag("JmDNS-addMultiaddrs").d("addMultiaddrs: $addrs")
                val peerAddrInfo =
                    PeerAddrInfo().apply {
                        multiAddrsJSON = addrs
                    }
                P2proxy.addMultiaddrs(peerId, peerAddrInfo, false);
            } else {
                XLog.tag("JmDNS-addMultiaddrs").w("No addresses found for peer: $peerId")
            }
        } catch (e: Exception) {
            XLog.tag("P2PServiceManager").e("Error in findPeer: ${e.message}")
        } finally {
            // Runs only for attempts that passed the Wi-Fi check, since that return comes before
            // the try.
            jmDNSManager.stopMDNS("p2p")
        }
    }

    override fun findPeer(peerIds: String, swarmEnabled: Long): String {
        // A call made while the flag is set clears it and returns an empty string, with no lookup.
        if (isFindAddrs) {
            isFindAddrs = false
            return ""
        }
        try {
            isFindAddrs = true
            // Only the first id is used: ["A","B"] resolves A alone. An empty array makes first()
            // throw, so the call returns "{}".
            val peerId = JSON.parseArray(peerIds)!!.first() as String?
            runBlocking {
                findPeerInternal(peerId)
            }
            return "{}"

        } catch (e: Exception) {
            return "{}"
        } finally {
            isFindAddrs = false
        }
    }
}
