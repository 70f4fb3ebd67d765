/*
 * Reports whether a "_p2proxy._udp.local." service with the given name is seen through
 * JmDNSNewUtil. The discovery callback completes with "true", and "false" is the default passed
 * with the 6000 ms limit.
 */
package cn.bralavo.yolescale.p2pnetwork

import cn.bralavo.yolescale.utils.JmDNSNewUtil
import javax.jmdns.ServiceInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.resolveDlna(serviceName: String): String{
    val networkResult = CompletableDeferred<String>()
    JmDNSNewUtil.addServiceDiscovery("dlna","_p2proxy._udp.local.",serviceName,null,{ _: ServiceInfo -> networkResult.complete("true") })
    return withTimeoutOrDefault(6000L, "false") {
        networkResult.await()
    }
}
