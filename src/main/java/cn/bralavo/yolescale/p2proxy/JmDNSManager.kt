package cn.bralavo.yolescale.p2proxy

import cn.bralavo.yolescale.p2pnetwork.JmDnsP2PService
import cn.bralavo.yolescale.p2pnetwork.JmDnsScanService
import cn.bralavo.yolescale.p2pnetwork.resolveDistribution
import cn.bralavo.yolescale.p2pnetwork.resolveDlna
import cn.bralavo.yolescale.utils.JmDNSNewUtil
import kotlinx.coroutines.coroutineScope

/** Runs one mDNS lookup by its type; stopMDNS ends the discovery of that type. */
class JmDNSManager {
    suspend fun resolveMDNS(peerOrName: String, type: String): String = coroutineScope {
        when (type) {
            "p2p" -> JmDnsP2PService.resolve(peerOrName)
            "dlna" -> resolveDlna(peerOrName)
            "distribution" -> resolveDistribution(peerOrName)
            "scan" -> JmDnsScanService().resolve()
            else -> ""
        }
    }

    fun stopMDNS(type: String) = JmDNSNewUtil.removeServiceDiscovery(type)
}
