/*
 * Finds one named peer over mDNS and returns its advertised addresses as a JSON array string.
 * resolve registers a discovery callback for "_p2proxy._udp.local." under the id "p2p". The first
 * matching service sets the shared connection flag, publishes the trimmed address list to
 * P2pStateHolder and completes a deferred. The caller awaits that deferred through
 * withTimeoutOrDefault, with 6000 ms as the limit and "" as the default.
 */
package cn.bralavo.yolescale.p2pnetwork

import cn.bralavo.yolescale.utils.JmDNSNewUtil
import javax.jmdns.impl.ServiceInfoImpl
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.nio.charset.StandardCharsets
import java.util.Collections

object JmDnsP2PService {

    suspend fun resolve(serviceName: String): String =
        withContext(Dispatchers.IO) {
            val addrDeferred = CompletableDeferred<String>()
            // Only the first service whose name equals serviceName is handled; later callbacks
            // are ignored, so the state is written and the deferred completed once.
            var resolved = false
            val callback = { serviceInfo: ServiceInfoImpl ->
                if (!resolved && serviceInfo.name == serviceName) {
                    P2pStateHolder._isConnected.set(true)
                    resolved = true
                    val addrList = mutableListOf<String>()
                    // Every TXT property except "hostname" counts as one address. A value that
                    // fails to decode becomes "" and is then dropped by the emptiness check.
                    for (element in Collections.list(serviceInfo.propertyNames)) {
                        if (element != "hostname") {
                            val addr = try {
                                String(serviceInfo.getPropertyBytes(element), StandardCharsets.UTF_8)
                            } catch (e: Exception) {
                                ""
                            }
                            if (addr.isNotEmpty()) {
                                addrList += addr
                            }
                        }
                    }
                    // keep only the part in front of "p2p"
                    val mDnsAddrList = addrList.map { it.split("p2p").first() }.toList()
                    // Each value keeps only the text before its first "p2p", so "abc/p2p/xyz"
                    // gives "abc/". A value with no "p2p" stays whole, and one that starts with
                    // "p2p" becomes "".
                    P2pStateHolder._mDnsAddrList.set(mDnsAddrList)
                    addrDeferred.complete(JSONArray(mDnsAddrList).toString())
                }
            }
            JmDNSNewUtil.addServiceDiscovery("p2p", "_p2proxy._udp.local.", serviceName, callback, null)
            withTimeoutOrDefault(6000L, "") { addrDeferred.await() }
        }
}
