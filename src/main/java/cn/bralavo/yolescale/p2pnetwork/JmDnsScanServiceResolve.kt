/*
 * Scans the local network for "_p2proxy._udp.local." services and forwards each one to Flutter as
 * it is found. resolve clears deviceSet, starts a 5 s watchdog, then registers a discovery
 * callback under the id "scan". The callback records the service name and posts a map of the
 * service's details on the main thread. Only the watchdog completes the deferred, and it writes
 * "error" when nothing was seen. A scan that does find devices therefore returns "timeout" once
 * the 12000 ms wait ends.
 */
package cn.bralavo.yolescale.p2pnetwork

import cn.bralavo.yolescale.utils.JmDNSNewUtil
import cn.bralavo.yolescale.utils.MethodChannelManager
import java.util.Collections
import javax.jmdns.impl.ServiceInfoImpl
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JmDnsScanService {
    // Discovery callbacks add from JmDNS's threads while the 5 s check reads it.
    val deviceSet: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    suspend fun resolve(): String =
        withContext(Dispatchers.IO) {
            // The set is cleared first so that the watchdog counts only names found by this call.
            deviceSet.clear()
            val addrDeferred = CompletableDeferred<String>()

            CoroutineScope(Dispatchers.IO).launch {
                delay(5_000)
                // nothing discovered in time: stop the scan and report an error
                if (deviceSet.size <= 0 && !addrDeferred.isCompleted) {
                    // Uses the same id as the registration below, so it stops this scan.
                    JmDNSNewUtil.removeServiceDiscovery("scan")
                    addrDeferred.complete("error")
                }
            }

            // The key is the service name with NUL characters removed. inetAddr is null when the
            // service has no address, and peerId falls back to "" when the property is absent.
            val callback: (ServiceInfoImpl) -> Unit = { serviceInfo: ServiceInfoImpl ->
                val key = serviceInfo.name.replace("\u0000", "")
                val value = mutableMapOf<String, String?>()
                value["type"] = serviceInfo.type
                value["domain"] = serviceInfo.domain
                value["inetAddr"] = serviceInfo.inetAddresses.firstOrNull()?.hostAddress
                value["port"] = serviceInfo.port.toString()
                value["server"] = serviceInfo.server
                value["peerId"] = serviceInfo.getPropertyString("peerId") ?: ""

                deviceSet.add(key)
                val deviceMap = mapOf(key to value)

                // 发送设备信息到Flutter
                CoroutineScope(Dispatchers.Main).launch {
                    MethodChannelManager.channel?.invokeMethod("setMDNSStructuredData", deviceMap)
                }
            }
            JmDNSNewUtil.addServiceDiscovery("scan", "_p2proxy._udp.local.", null, callback, null)
            withTimeoutOrDefault(12000L, "timeout") { addrDeferred.await() }
        }
}

/** The coroutine that hands one device found by a scan to Flutter. */
fun sendDeviceToFlutter(device: Map<*, *>): suspend CoroutineScope.() -> Unit = {
    MethodChannelManager.channel?.invokeMethod("setMDNSStructuredData", device)
}
