/*
 * Drives BLE pairing end to end under Robolectric. Each test sends libP2pBleFactory over the
 * Flutter channel and feeds built scan results into the shadow LE scanner. It then checks the
 * reply, the P2proxy node's log and addresses, and the socket the manager opens. Results only
 * count once the manager has registered a scan callback, so every advert goes through advertise,
 * which waits for one. L2CapBlueToothManager keeps its adapter, socket, identifier and connection
 * job in static state that the tests read directly, the socket by reflection. Permissions are
 * granted per test, because one test checks the request made when they are not granted.
 */
package cn.bralavo.yolescale.ble

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import cn.bralavo.yolescale.FlutterSide
import cn.bralavo.yolescale.MainActivity
import cn.bralavo.yolescale.YoLeApp
import cn.bralavo.yolescale.p2pnetwork.FlutterThreadSwitcher
import cn.bralavo.yolescale.p2proxy.P2PServiceManager
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket
import p2proxy.P2proxy

@RunWith(RobolectricTestRunner::class)
class BlePairingTest {
    private val app = YoLeApp.instance
    /**
     * The node's data directory: config.json there holds the key that every advert carries, and
     * the first test searches p2proxy.log there for the added address.
     */
    private val dir = BleServiceData.getDataDirectory(app)
    /**
     * Order matters: the permission test expects the request to list exactly these three, in this
     * order.
     */
    private val permissions = arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION)

    /** The advertised key is this node's own Ed25519 public key, so its peer id is P2proxy.id(). */
    private val key = Base64.getDecoder().decode(JSONObject(File(dir, "config.json").readText()).getString("private_key")).takeLast(32).toByteArray()

    /** The manager keeps the adapter of the sandbox's first app; connecting checks this app's one. */
    @Before
    fun bluetoothOn() {
        // Both adapters are switched on before each test, since enabling one does not enable the
        // other.
        shadowOf(L2CapBlueToothManager.bluetoothAdapter).setEnabled(true)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
    }

    /** An advertisement: the first 16 bytes of the data under UUID 30636c79, the rest under 31636c79. */
    @Suppress("DEPRECATION")
    private fun advert(address: String, code: String, psm: Int = 133): ScanResult {
        // The payload is the code's bytes, the PSM as two big-endian bytes, then the 32-byte key.
        // For an 8-character code that is 8 + 2 + 32 = 42 bytes, so 16 go in the first part and 26
        // in the second. With psm 0x1081 the bytes are 0x10, 0x81, which the first test expects
        // back as /l2cap/4225.
        val data = code.toByteArray() + byteArrayOf((psm shr 8).toByte(), psm.toByte()) + key
        // Each part is one advertising-data element: a length byte counting the type byte, the
        // four UUID bytes and the data (16 + 5 = 21 for the first part), then type 0x20, then the
        // UUID least significant byte first.
        fun part(uuid: Int, bytes: ByteArray) = byteArrayOf((bytes.size + 5).toByte(), 0x20) +
            ByteArray(4) { (uuid shr (8 * it)).toByte() } + bytes
        val record = ScanRecord.parseFromBytes(part(0x30636c79, data.copyOf(16)) + part(0x31636c79, data.copyOfRange(16, data.size)))
        // The device comes from the manager's adapter at the given address; the RSSI -60 and
        // timestamp 0 are not checked by these tests.
        return ScanResult(L2CapBlueToothManager.bluetoothAdapter.getRemoteDevice(address), record, -60, 0)
    }

    private fun scanner() = shadowOf(L2CapBlueToothManager.bluetoothAdapter.bluetoothLeScanner)

    private fun advertise(vararg results: ScanResult) {
        // A result sent before the scan registers its callback would reach no one, so this waits
        // for a callback first.
        FlutterSide.waitFor { scanner().scanCallbacks.isNotEmpty() }
        // Each result goes to every registered callback, in the order given, so a non-matching
        // advert can be placed before the matching one.
        for (r in results) scanner().scanCallbacks.forEach { it.onScanResult(1, r) }
    }

    private val socket: BluetoothSocket?
        get() = L2CapBlueToothManager::class.java.getDeclaredField("bluetoothSocket").run { isAccessible = true; get(null) } as BluetoothSocket?

    @Test
    fun pairingRepliesThePeerIdAndAddsTheBleAddress() {
        shadowOf(app).grantPermissions(*permissions)
        val flutter = FlutterSide()
        // The pairing code follows identifier=; deliver returns at once, and the reply completes
        // later, once a matching advert is seen.
        val reply = flutter.dart.deliver(MainActivity.CHANNEL, "libP2pBleFactory", mapOf("identifier" to "identifier=K7Q2M9XA"))
        // The first advert carries another code and must be ignored; only the second, with code
        // K7Q2M9XA and PSM 0x1081, pairs.
        advertise(advert("00:11:22:33:44:01", "OTHERCOD"), advert("00:11:22:33:44:02", "K7Q2M9XA", 0x1081))
        FlutterSide.waitFor { reply.done.count == 0L }
        assertEquals(P2proxy.id(), reply.value)
        assertTrue(File(dir, "p2proxy.log").readText().contains("addMultiaddrs ${P2proxy.id()} [\"/ble/00:11:22:33:44:02/l2cap/4225\"]"))
        // No callback is left, so the scan stopped after the match.
        assertTrue(scanner().scanCallbacks.isEmpty())
    }

    /**
     * Pairs using the default PSM and returns the peer id from the reply; it blocks until the
     * reply is done.
     */
    private fun pair(flutter: FlutterSide, code: String, address: String): String {
        val reply = flutter.dart.deliver(MainActivity.CHANNEL, "libP2pBleFactory", mapOf("identifier" to "identifier=$code"))
        advertise(advert(address, code))
        FlutterSide.waitFor { reply.done.count == 0L }
        return reply.value as String
    }

    @Test
    fun bytesFlowBothWaysUntilForceDisconnectClosesTheSocket() {
        shadowOf(app).grantPermissions(*permissions)
        val flutter = FlutterSide()
        val peer = pair(flutter, "B3T4W1RE", "00:11:22:33:44:03")
        // An empty string is the success reply, after which the manager's socket must be set, as
        // the next line assumes with !!.
        assertEquals("", flutter.call("connectAllAddrs", mapOf("peerId" to peer)).value)
        val sock = socket!!
        // Bytes sent to the peer must come out of the socket's output stream, and bytes fed into
        // its input stream must come back from the node.
        P2proxy.sendToPeer(peer, "ping".toByteArray())
        val got = ByteArray(4)
        FlutterSide.waitFor { shadowOf(sock).outputStreamSink.available() >= 4 }
        shadowOf(sock).outputStreamSink.read(got)
        assertEquals("ping", String(got))
        shadowOf(sock).inputStreamFeeder.write("pong".toByteArray())
        assertEquals("pong", String(P2proxy.receiveFromPeer(peer, 16, 5_000)))

        assertEquals("", flutter.call("forceDisconnectBluetooth").value)
        // Force disconnect must close the socket and clear connectBleP2p.
        assertFalse(sock.isConnected)
        assertNull(L2CapBlueToothManager.connectBleP2p)
    }

    @Test
    fun aPairedPeerThatDropsIsPairedAgainWithTheSameIdentifier() {
        shadowOf(app).grantPermissions(*permissions)
        val flutter = FlutterSide()
        val peer = pair(flutter, "R3PA1R00", "00:11:22:33:44:06")
        assertEquals("", flutter.call("connectAllAddrs", mapOf("peerId" to peer)).value)
        // Once connected, no scan is running.
        assertTrue(scanner().scanCallbacks.isEmpty())
        // The node reports the peer disconnected; 3 s later it is still not connected.
        flutter.call("method_close_peer", mapOf("peerId" to peer))
        // After the close the manager scans again under the same identifier; this advert completes
        // the re-pairing, and Flutter hears it as one bleStatus message with success true.
        advertise(advert("00:11:22:33:44:06", "R3PA1R00"))
        assertEquals("identifier=R3PA1R00", L2CapBlueToothManager.identifier)
        FlutterSide.waitFor { flutter.sent("bleStatus").isNotEmpty() }
        assertEquals(listOf(mapOf("success" to true)), flutter.sent("bleStatus"))
    }

    /** A device that refuses every L2CAP connection. */
    @Implements(BluetoothSocket::class)
    class RefusingSocket : ShadowBluetoothSocket() {
        /**
         * Every connect attempt throws, so the manager never gets a connected socket.
         */
        @Implementation
        override fun connect(): Unit = throw IOException("connection refused")
    }

    @Test
    @Config(shadows = [RefusingSocket::class])
    fun aRefusedConnectionIsRetriedWithoutAnExceptionEscapingItsThread() {
        shadowOf(app).grantPermissions(*permissions)
        val flutter = FlutterSide()
        val escaped = mutableListOf<Throwable>()
        // The system handler is kept and restored in finally, so later tests get it back even if
        // the wait below throws.
        val systemHandler = Thread.getDefaultUncaughtExceptionHandler()
        // On Android an exception that escapes a thread ends the app.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(escaped) { escaped.add(e) } }
        try {
            flutter.dart.deliver(MainActivity.CHANNEL, "libP2pBleFactory", mapOf("identifier" to "identifier=N0C0NN3C"))
            advertise(advert("00:11:22:33:44:07", "N0C0NN3C"))
            // Retrying takes time, so the wait is 20 s; the connection job completing marks the
            // end of the attempts.
            FlutterSide.waitFor(20_000) { L2CapBlueToothManager.connectionJob?.isCompleted == true }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(systemHandler)
        }
        // No thread may have let an exception escape, and no socket is kept after the refusals.
        assertEquals(emptyList<Throwable>(), escaped)
        assertNull(socket)
    }

    @Test
    fun missingPermissionsAreRequestedAndTheScanStartsWhenGranted() {
        val flutter = FlutterSide()
        val reply = flutter.dart.deliver(MainActivity.CHANNEL, "libP2pBleFactory", mapOf("identifier" to "identifier=P3RM1SS1"))
        // The request may come after deliver returns, hence the wait.
        FlutterSide.waitFor { shadowOf(flutter.activity).lastRequestedPermission != null }
        val request = shadowOf(flutter.activity).lastRequestedPermission
        // Code 1100 must be used, since the results below are delivered with it.
        assertEquals(1100, request.requestCode)
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        assertTrue(scanner().scanCallbacks.isEmpty())
        // A partial grant leaves the scan waiting.
        flutter.activity.onRequestPermissionsResult(1100, permissions, intArrayOf(0, -1, 0))
        assertTrue(scanner().scanCallbacks.isEmpty())

        // The app is granted the permissions before the second result, as a real grant would do;
        // IntArray(3) reports all three as granted.
        shadowOf(app).grantPermissions(*permissions)
        flutter.activity.onRequestPermissionsResult(1100, permissions, IntArray(3))
        advertise(advert("00:11:22:33:44:04", "P3RM1SS1"))
        FlutterSide.waitFor { reply.done.count == 0L }
        assertEquals(P2proxy.id(), reply.value)
    }

    @Test
    fun withoutAnIdentifierOrAnActivityTheReplyIsOnDenied() {
        val flutter = FlutterSide()
        assertEquals("onDenied", flutter.call("libP2pBleFactory", emptyMap<String, Any>()).value)
        FlutterThreadSwitcher.weakActivity = WeakReference<Activity>(null)
        // With the activity reference cleared the reply is the same, and no permission is
        // requested.
        assertEquals("onDenied", flutter.call("libP2pBleFactory", mapOf("identifier" to "identifier=N0ACT1VE")).value)
        assertNull(shadowOf(flutter.activity).lastRequestedPermission)
    }

    @Test
    fun noMatchingDeviceRepliesEmptyAfterThirtySecondsAndForceDisconnectStopsTheScan() {
        shadowOf(app).grantPermissions(*permissions)
        val flutter = FlutterSide()
        // On the main dispatcher the 30 s limit runs on Robolectric's clock.
        val peer = CoroutineScope(Dispatchers.Main).async { P2PServiceManager.libP2pBleFactory("identifier=L0NELY00") }
        advertise(advert("00:11:22:33:44:05", "SOMEONE0"))
        // At 29 s the call is still open; one more second reaches 30 s, and it returns an empty
        // string.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse(peer.isCompleted)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(peer.isCompleted)
        assertEquals("", runBlocking { peer.await() })
        // The scan outlives the timeout until forceDisconnectBluetooth stops it.
        assertTrue(scanner().scanCallbacks.isNotEmpty())
        flutter.call("forceDisconnectBluetooth")
        assertTrue(scanner().scanCallbacks.isEmpty())
    }
}
