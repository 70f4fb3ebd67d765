/*
 * Keeps process-wide P2P state in atomic holders, which the mDNS resolvers write from discovery
 * threads.
 */
package cn.bralavo.yolescale.p2pnetwork

import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object P2pStateHolder {

     val _mDnsAddrList = AtomicReference<List<String>?>(emptyList())


    val _isConnected = AtomicBoolean(false) // 初始状态未连接
    val _isP2pConnected = AtomicBoolean(false) // 初始状态未连接

    val pingInfo = AtomicReference<String>("")
    val gson = Gson()
    val _peerId = AtomicReference<String?>(null)

    val _savedIdentifier = AtomicReference<String?>(null)

    /**
     * Parses the JSON held in pingInfo. If parsing throws, a default PeerConnectionInfo is
     * returned instead.
     */
    fun getPingInfo(): PeerConnectionInfo =
        try {

            gson.fromJson(
                pingInfo.get(),
                PeerConnectionInfo::class.java
            )
        } catch (e: Exception) {
            PeerConnectionInfo()
        }
}
