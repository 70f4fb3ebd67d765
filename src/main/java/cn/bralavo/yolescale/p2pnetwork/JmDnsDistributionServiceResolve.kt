package cn.bralavo.yolescale.p2pnetwork

import cn.bralavo.yolescale.utils.JmDNSNewUtil
import javax.jmdns.ServiceInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

suspend fun CoroutineScope.resolveDistribution(serviceName: String): String{
    val networkResult = CompletableDeferred<String>()
    // set once the matching service has been resolved, so later callbacks are ignored
    var isResolved = false
    val callBack: (ServiceInfo) -> Unit = { serviceInfo ->
        if (!isResolved && serviceInfo.name == serviceName) {
            isResolved = true
            // The answer resolveMdnsAndReply reads: the peer id in the service's TXT record and the
            // service's address and port as a multiaddr.
            val addr = "/ip4/${serviceInfo.hostAddresses.firstOrNull() ?: ""}/tcp/${serviceInfo.port}"
            networkResult.complete(JSONObject().put("peerId", serviceInfo.getPropertyString("peerId")).put("ipAddresses", JSONArray(listOf(addr))).toString())
        }
    }
    JmDNSNewUtil.addServiceDiscovery("distribution","_yoleos._tcp.local.","",callBack)
    // Waits 6000 ms, with "" as the fallback if no matching service resolves.
    return withTimeoutOrDefault(6000L, "") {
         networkResult.await()
    }
}
