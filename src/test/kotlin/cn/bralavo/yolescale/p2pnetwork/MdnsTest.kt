package cn.bralavo.yolescale.p2pnetwork

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import cn.bralavo.yolescale.FlutterSide
import cn.bralavo.yolescale.YoLeApp
import cn.bralavo.yolescale.utils.JmDNSNewUtil
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import javax.jmdns.impl.JmDNSImpl
import javax.jmdns.impl.Resolving
import javax.jmdns.impl.ServiceEventImpl
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import p2proxy.P2proxy

/** Peers publish their services with a second JmDNS on loopback; the app's JmDNS runs on the Wi-Fi address FlutterSide sets, 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class MdnsTest {
    private val flutter = FlutterSide()
    private val lo = InetAddress.getByName("127.0.0.1")
    private val p2p = "_p2proxy._udp.local."

    private fun publish(vararg services: ServiceInfo): JmDNS =
        JmDNS.create(lo, "peer-box").also { dns -> services.forEach { dns.registerService(it) } }

    private fun service(type: String, name: String, port: Int, vararg txt: Pair<String, String>) = ServiceInfo.create(type, name, port, 0, 0, mapOf(*txt))

    private fun status(peerId: String) = JSONObject(P2proxy.getPeerStatus(peerId))

    private fun addrs(peerId: String) = status(peerId).getJSONArray("addrs").let { a -> List(a.length()) { a.getString(it) } }

    /** Discoveries left running (the DLNA check after a connect, here or in other tests) end first. */
    @Before
    @After
    fun mdnsStopped() = FlutterSide.waitFor { JmDNSNewUtil.jmdns == null }

    @Test
    fun mDnsResolveAddsTheDistributionPeerAndItsDlnaServiceIsFoundOnConnect() {
        val peerId = "12D3KooWDistributionBox"
        P2pStateHolder._isConnected.set(false)
        ServerSocket(0, 5, lo).use { peer ->
            publish(service("_yoleos._tcp.local.", "box-1", peer.localPort, "peerId" to peerId), service(p2p, peerId, 4001)).use {
                assertEquals(mapOf("peerId" to peerId, "enable" to false), flutter.call("mDnsResolve", mapOf("identifier" to "box-1")).value)
                assertEquals(listOf("/ip4/127.0.0.1/tcp/${peer.localPort}"), addrs(peerId))
                assertEquals(2, status(peerId).getInt("status"))
                FlutterSide.waitFor { flutter.call("ismDNSDlnaPlay").value == true }
            }
        }
    }

    @Test
    fun aPeerFoundOverMdnsGetsItsAddressesAndAScanReportsIt() {
        val peerId = "12D3KooWLanPeer"
        // NetworkMonitor learns that the default network is Wi-Fi: findPeer looks on the LAN only then.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(TRANSPORT_WIFI) }
        shadowOf(YoLeApp.instance.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(3), wifi) }
        // A discovery added while the last one's JmDNS is closing still hears services; one removed
        // while another runs hears no more.
        val heard = Collections.synchronizedList(mutableListOf<String>())
        JmDNSNewUtil.addServiceDiscovery("first", p2p, null)
        val closing = thread { JmDNSNewUtil.removeServiceDiscovery("first") }
        Thread.sleep(200)
        JmDNSNewUtil.addServiceDiscovery("gone", p2p, null, { heard += "gone" })
        JmDNSNewUtil.addServiceDiscovery("keeper", p2p, null, { heard += "keeper" })
        JmDNSNewUtil.removeServiceDiscovery("gone")
        closing.join()
        ServerSocket(0, 5, lo).use { peer ->
            publish(service(p2p, peerId, 4001, "hostname" to "box", "addr" to "/ip4/127.0.0.1/tcp/${peer.localPort}/p2p/$peerId")).use {
                FlutterSide.waitFor { "keeper" in heard }
                Thread.sleep(300)
                assertEquals(setOf("keeper"), heard.toSet())
                JmDNSNewUtil.removeServiceDiscovery("keeper")

                // The node finds no address for the peer and asks FinderCallback, which adds what mDNS tells (up to "p2p").
                assertEquals("", flutter.call("connectAllAddrs", mapOf("peerId" to peerId)).value)
                assertEquals(listOf("/ip4/127.0.0.1/tcp/${peer.localPort}/"), addrs(peerId))
                assertEquals(2, status(peerId).getInt("status"))

                // A scan that found a device sends it once, as it comes, and ends with "timeout", though
                // the DLNA check of the connect above runs beside it and sees the device first.
                assertEquals("timeout", flutter.call("getMDNSStructuredData", mapOf("searchType" to "_p2proxy._udp")).value)
                val device = (flutter.sent("setMDNSStructuredData").single() as Map<*, *>)[peerId] as Map<*, *>
                assertEquals(listOf(p2p, "local", "127.0.0.1", "4001", ""), listOf("type", "domain", "inetAddr", "port", "peerId").map { device[it] })
            }
        }
    }

    @Test
    fun aServiceResolvedBeforeItsTxtRecordIsHandedOnOnceTheRecordIsIn() {
        val found = Collections.synchronizedList(mutableListOf<String?>())
        JmDNSNewUtil.addServiceDiscovery("late-txt", "_yoleos._tcp.local.", null, { found += it.getPropertyString("peerId") })
        val listener = JmDNSNewUtil.serviceListeners.getValue("late-txt")
        val info = Resolving.addressOnly("_yoleos._tcp.local.", "box-2", lo as Inet4Address)
        val resolved = { listener.serviceResolved(ServiceEventImpl(JmDNSNewUtil.jmdns as JmDNSImpl, info.type, info.name, info)) }
        resolved()
        Resolving.txtArrives(info, "peerId" to "12D3KooWLateTxt")
        resolved()
        JmDNSNewUtil.removeServiceDiscovery("late-txt")
        assertEquals(listOf("12D3KooWLateTxt"), found)
    }

    @Test
    fun whenMdnsFindsNothing() {
        // No activity to ask for Bluetooth permissions: the BLE fallback answers "onDenied" at once.
        FlutterThreadSwitcher.weakActivity = null
        assertEquals(mapOf("peerId" to "onDenied", "enable" to true), flutter.call("mDnsResolve", mapOf("identifier" to "no-box")).value)
        assertEquals("error", flutter.call("getMDNSStructuredData").value)
        assertEquals(emptyList<Any?>(), flutter.sent("setMDNSStructuredData"))

        P2pStateHolder._isConnected.set(true)
        ServerSocket(0, 5, lo).use { peer ->
            val args = mapOf("peerId" to "12D3KooWNoDlnaPeer", "addrs" to listOf("/ip4/127.0.0.1/tcp/${peer.localPort}"), "connect" to true)
            assertEquals("", flutter.call("add_multi_addrs", args).value)
            FlutterSide.waitFor { flutter.call("ismDNSDlnaPlay").value == false }
        }
    }
}
