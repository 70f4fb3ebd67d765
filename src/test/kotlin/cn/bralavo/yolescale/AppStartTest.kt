package cn.bralavo.yolescale

import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import cn.bralavo.yolescale.ble.BleServiceData
import cn.bralavo.yolescale.p2pnetwork.NetworkCheckerUtil
import cn.bralavo.yolescale.p2proxy.EventType
import cn.bralavo.yolescale.utils.MethodChannelManager
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import p2proxy.P2proxy

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = YoLeApp.instance
    private val dir = BleServiceData.getDataDirectory(app)
    private val log get() = File(dir, "p2proxy.log").readText()

    @Test
    fun startKeepsItsKeyAndGivesEachConfigFileItsRole() {
        val key = JSONObject(File(dir, "config.json").readText()).getString("private_key")
        val id = P2proxy.id()
        assertTrue(id.startsWith("12D3KooW"))
        app.onCreate()
        assertEquals(key, JSONObject(File(dir, "config.json").readText()).getString("private_key"))
        assertEquals(id, P2proxy.id())
        assertEquals(listOf("priority.json", "peerstore.json", "p2proxy.log"), cfgFilePath.toList().map { File(it).name })
        assertTrue(log.contains("initLibp2p"))
        assertEquals("", File(cfgFilePath.first).readText())
    }

    @Test
    fun channelAnswersRegisteredNamesAndRefusesOthers() {
        NetworkCheckerUtil.current = null // no network reported yet, whatever earlier tests left
        val flutter = FlutterSide()
        assertTrue(MethodChannelManager.methodHandlers.size >= 27)
        assertEquals(false, flutter.call("isWifiConnected").value)
        assertTrue(flutter.call("no_such_method").notImplemented)
    }

    @Test
    fun registerPeerAndDeviceIdAnswerTheNodeAndDeviceIds() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val flutter = FlutterSide()
        assertEquals(P2proxy.id(), flutter.call("method_register_peer").value)
        assertEquals("a1b2c3", flutter.call("getDeviceId").value)
    }

    @Test
    fun networkInfoAndEventsReachTheNode() {
        NetworkCheckerUtil.current = null
        val flutter = FlutterSide()
        assertEquals(mapOf("isWifiConnected" to false, "isWifiProxy" to false), flutter.call("getNetworkInfo").value)
        assertEquals("", flutter.call("onChangeEventTypeNET", mapOf("eventType" to 9)).value)
        assertTrue(log.contains("onChange type=9"))

        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        FlutterSide.waitFor { log.contains("onChange type=${EventType.ON_NET_SWITCH.code}") }

        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        FlutterSide.waitFor { log.contains("onChange type=${EventType.ON_DEVICE_LOCK_THEN_UNLOCK.code} netType=-1") }
        assertEquals(1, Regex("onChange type=6 ").findAll(log).count())
    }

    @Test
    fun peerConnectingSendsNetworkRecoveryWithItsId() {
        val flutter = FlutterSide()
        ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { peer ->
            val peerId = "12D3KooWPeerOnLoopback"
            val reply = flutter.call("add_multi_addrs", mapOf("peerId" to peerId, "addrs" to listOf("/ip4/127.0.0.1/tcp/${peer.localPort}"), "connect" to true))
            assertEquals("", reply.value)
            FlutterSide.waitFor { flutter.sent("networkRecovery").isNotEmpty() }
            assertEquals(mapOf("peerId" to peerId), flutter.sent("networkRecovery").first())
            assertNotEquals("[]", P2proxy.getPeers())
        }
    }
}
