/*
 * Resolves a peer for `identifier` over mDNS under the "distribution" name, falling back to
 * `libP2pBleFactoryAction`. A non-empty mDNS reply is parsed as JSON: its addresses are registered
 * with `P2proxy`, the peer id is stored in `P2pStateHolder`, and Flutter gets `enable` false. An
 * empty reply, or any exception along that path, leads instead to the fallback result with
 * `enable` true. The `finally` block stops mDNS on every exit.
 */
package cn.bralavo.yolescale.p2proxy

import cn.bralavo.yolescale.p2pnetwork.P2pStateHolder
import com.elvishew.xlog.XLog
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import p2proxy.P2proxy
import p2proxy.PeerAddrInfo

suspend fun resolveMdnsAndReply(identifier: String, result: MethodChannel.Result) {
    val resolver = JmDNSManager()
    try {
        try {
            val resp = resolver.resolveMDNS(identifier, "distribution")
            // An empty response skips the parse and goes to the fallback below.
            if ((resp.length ?: 0) > 0) {
                val jsonResp = JSONObject(resp)
                // If `peerId` or `ipAddresses` is missing, `JSONObject` throws, and the catch
                // block answers with the fallback instead.
                val peerId = jsonResp.getString("peerId")
                val ipAddresses = jsonResp.getJSONArray("ipAddresses")
                val peerAddrInfo = PeerAddrInfo()
                peerAddrInfo.multiAddrsJSON = ipAddresses.toString()
                P2proxy.addMultiaddrs(peerId, peerAddrInfo, true)
                // This is set only after `addMultiaddrs` returns, so a peer whose addresses failed
                // to register is not stored.
                P2pStateHolder._peerId.set(peerId)
                withContext(Dispatchers.Main) {
                    result.success(
                        mapOf(
                            "peerId" to peerId,
                            "enable" to false
                        )
                    )
                }
                return
            }
            val ret = withContext(Dispatchers.IO) {
                libP2pBleFactoryAction(identifier)
            }
            val peerId = if (ret.isEmpty()) "" else ret
            withContext(Dispatchers.Main) {
                result.success(
                    mapOf(
                        "peerId" to peerId,
                        "enable" to true
                    )
                )
            }
            return
        } catch (e: Exception) {
            val msg = "mDNS error: ${e.message}"
            XLog.tag("P2p mDnsResolve").e(msg)
            var peerId = withContext(Dispatchers.IO) {
                libP2pBleFactoryAction(identifier)
            }
            if (peerId.isEmpty()) {
                peerId = ""
            }
            withContext(Dispatchers.Main) {
                result.success(
                    mapOf(
                        "peerId" to peerId,
                        "enable" to true
                    )
                )
            }
            return
        }
    } finally {
        resolver.stopMDNS("distribution")
    }
    }
