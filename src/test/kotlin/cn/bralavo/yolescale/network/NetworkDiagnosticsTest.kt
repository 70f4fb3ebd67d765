/*
 * Sends network capability changes to NetworkMonitor through the shadow ConnectivityManager's
 * callbacks, then calls the diagnostic methods over the Flutter channel and compares fields of the
 * JSON they reply with. One test uses a validated Wi-Fi network on which every probe fails. The
 * other checks that unvalidated networks are reported as not connected without any reachability
 * probe, which it confirms from the NetworkDiagnosticManager log.
 */
package cn.bralavo.yolescale.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import cn.bralavo.yolescale.FlutterSide
import cn.bralavo.yolescale.YoLeApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Tests resolve names from src/test/hosts only (surefire argLine): the fixed hosts fail to resolve, nothing is sent. */
@RunWith(RobolectricTestRunner::class)
class NetworkDiagnosticsTest {
    /**
     * One FlutterSide per test instance, shared by every call that test makes.
     */
    private val flutter = FlutterSide()

    /** Android reports the default network's capabilities to NetworkMonitor. */
    private fun network(validated: Boolean, vararg transports: Int) {
        val nc = ShadowNetworkCapabilities.newInstance()
        // The given transports are added, plus VALIDATED only when asked; every registered
        // callback then gets the same capabilities for network id 3.
        transports.forEach { shadowOf(nc).addTransportType(it) }
        if (validated) shadowOf(nc).addCapability(NET_CAPABILITY_VALIDATED)
        val cm = YoLeApp.instance.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(3), nc) }
    }

    /**
     * Each diagnostic replies with a JSON string, parsed here.
     */
    private fun json(method: String) = JSONObject(flutter.call(method).value as String)

    /**
     * Collects the value under key from every object of the named array, in array order.
     */
    private fun JSONObject.column(array: String, key: String) = getJSONArray(array).let { a -> List(a.length()) { a.getJSONObject(it).get(key) } }

    @Test
    fun diagnosticsAnswerTheirJsonWhenTheInternetIsOutOfReach() {
        // A validated Wi-Fi network counts as connected, yet no probe gets through, so
        // internetReachable is false and the status is failed.
        network(true, TRANSPORT_WIFI)
        val status = json("checkNetworkStatus")
        assertEquals(listOf("Wi-Fi", true, false, "failed", "无法访问互联网"),
            listOf("connectionType", "isConnected", "internetReachable", "status", "message").map { status.get(it) })

        // No name resolves, so the DNS check reports failure.
        val dns = json("checkDNSService")
        assertEquals(listOf("diag.vendor.example", "www.baidu.com", "dns.google"), dns.column("dnsResults", "domain"))
        assertEquals(listOf(false, false, false), dns.column("dnsResults", "success"))
        // Three domains are tried and none resolves: 0 successes out of 3.
        assertEquals(listOf(0, 3, "failed", "DNS服务异常"), listOf("successCount", "totalTests", "status", "message").map { dns.get(it) })

        // Every probe fails, so the retry round's five failures are what is reported.
        val stability = json("checkNetworkStability")
        assertEquals(List(5) { "DNS解析失败" }, stability.column("pingResults", "errorDetail"))
        // Five failed pings give 100 packet loss, 0 successes and 0 average latency, rated poor.
        assertEquals(listOf(100, 0, 0, "poor", "网络不稳定"),
            listOf("packetLoss", "successfulPings", "averageLatency", "status", "message").map { stability.get(it) })
        assertTrue(ShadowLog.getLogsForTag("NetworkDiagnosticManager").any { it.msg.startsWith("All ping tests failed") })
    }

    @Test
    fun aNetworkNotValidatedIsReportedWithoutAProbe() {
        // Cellular plus Wi-Fi is reported as Wi-Fi, and no transport as None; each case gets a
        // network without VALIDATED.
        for ((transports, type) in listOf(intArrayOf(TRANSPORT_CELLULAR) to "Cellular", intArrayOf() to "None", intArrayOf(TRANSPORT_CELLULAR, TRANSPORT_WIFI) to "Wi-Fi")) {
            network(false, *transports)
            val status = json("checkNetworkStatus")
            assertEquals(listOf(type, false, false, "failed", "设备未连接到网络"),
                listOf("connectionType", "isConnected", "internetReachable", "status", "message").map { status.get(it) })
        }
        // No log line mentions reachability, so no probe ran for any of these networks.
        assertTrue(ShadowLog.getLogsForTag("NetworkDiagnosticManager").none { "reachability" in it.msg })
    }
}
