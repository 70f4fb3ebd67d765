/*
 * Drives the app's peer methods through FlutterSide's method channel, as Dart would, against real
 * loopback sockets. Peer listens on a free port whose multiaddr the tests register, and counts the
 * connections and bytes that arrive, so dials, holepunch redials and speedtest traffic are checked
 * from the far end. closedAddr names a port whose listener is already closed, so dials to it are
 * expected to fail. Tests check each reply's value or error fields, the peerstore file at
 * cfgFilePath.second and P2pStateHolder.pingInfo.
 */
package cn.bralavo.yolescale.p2proxy

import cn.bralavo.yolescale.FlutterSide
import cn.bralavo.yolescale.MainActivity
import cn.bralavo.yolescale.YoLeApp
import cn.bralavo.yolescale.ble.BleServiceData
import cn.bralavo.yolescale.cfgFilePath
import cn.bralavo.yolescale.p2pnetwork.P2pStateHolder
import com.alibaba.fastjson.JSON
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A peer on loopback: takes any number of connections and counts the bytes they bring. */
private class Peer : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val addr = "/ip4/127.0.0.1/tcp/${server.localPort}"
    /**
     * Both counters are atomic because every connection's reader thread updates them at once;
     * received is the sum over all connections.
     */
    val accepted = AtomicInteger()
    val received = AtomicLong()

    /**
     * Daemon threads cannot keep the JVM alive. Once close() shuts the server, accept throws,
     * runCatching turns that into null, and the loop ends.
     */
    private val acceptor = thread(isDaemon = true) {
        while (true) {
            val s = runCatching { server.accept() }.getOrNull() ?: break
            accepted.incrementAndGet()
            // Each accepted connection gets its own daemon reader, so one open connection never
            // blocks the next accept.
            thread(isDaemon = true) {
                val buf = ByteArray(64 * 1024)
                // A read of -1 at end of stream, or a thrown IOException mapped to -1, fails
                // takeIf, so the elvis breaks the loop. Positive counts are added to received, and
                // a 0 adds nothing and reads again.
                while (true) received.addAndGet(runCatching { s.getInputStream().read(buf) }.getOrDefault(-1).takeIf { it >= 0 }?.toLong() ?: break)
            }
        }
    }

    // A blocked accept keeps the port listening until it returns.
    override fun close() {
        // Closing first makes the blocked accept throw. The join then waits for the acceptor to
        // exit, so no connection is counted after close returns. Reader threads are not joined.
        server.close()
        acceptor.join()
    }
}

/**
 * Robolectric supplies the Android classes that YoLeApp.instance and the app's config file paths
 * need on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class PeerJobsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own FlutterSide and
     * closedAddr.
     */
    private val flutter = FlutterSide()
    /**
     * use closes the socket right after reading its port, which leaves an address with no
     * listener.
     */
    private val closedAddr = "/ip4/127.0.0.1/tcp/" + ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    /**
     * A getter, so each read sees the file's latest contents.
     */
    private val peerstore get() = File(cfgFilePath.second).readText()

    /**
     * connect=false only stores the address; connectAllAddrs dials it later. With connect=true the
     * add dials at once and reports ADD_MULTIADDRS_ERROR on failure, yet the address is still
     * stored.
     */
    private fun add(peerId: String, addr: String, connect: Boolean = false) =
        flutter.call("add_multi_addrs", mapOf("peerId" to peerId, "addrs" to listOf(addr), "connect" to connect))

    /**
     * The value is a JSON array string of connected peer ids, such as ["A"].
     */
    private fun peers() = flutter.call("method_peers").value

    @Test
    fun peersAreAddedConnectedPunchedAndClosed() = Peer().use { peer ->
        assertEquals("peer is empty", flutter.call("method_holepunch").errorMessage)
        // Adding only stores, so neither the live peer nor the closed address is dialed yet.
        assertEquals("", add("A", peer.addr).value)
        assertEquals("", add("B", closedAddr).value)
        assertEquals(mapOf("A" to listOf(peer.addr), "B" to listOf(closedAddr)), JSON.parseObject(peerstore))
        assertEquals("", flutter.call("connectAllAddrs", mapOf("peerId" to "A")).value)
        // connectAllAddrs answers "" for B even though its dial fails; only A appears in peers.
        assertEquals("", flutter.call("connectAllAddrs", mapOf("peerId" to "B")).value)
        assertEquals("[\"A\"]", peers())
        // the example of the libp2p peer id spec
        val cid = flutter.call("method_peerid_to_cid", mapOf("peerId" to "QmYyQSo1c1Ym7orWxLYvCrM2EmxFTANf8wXmmE7DWjhx5N"))
        assertEquals("bafzbeie5745rpv2m6tjyuugywy4d5ewrqgqqhfnf445he3omzpjbx5xqxe", cid.value)
        assertEquals("", flutter.call("method_holepunch").value)
        // Two accepts: the first from connectAllAddrs for A, the second from the holepunch redial.
        FlutterSide.waitFor { peer.accepted.get() == 2 }
        assertEquals("[\"A\"]", peers())
        assertEquals("", flutter.call("method_close_peer", mapOf("peerId" to "A")).value)
        assertEquals("[]", peers())
    }

    @Test
    fun badArgumentsAreRefusedAndFailedDialsLeaveThePeerUnconnected() {
        // Both an empty address list and an empty peerId are refused before anything is written to
        // the peerstore.
        for (args in listOf(mapOf("peerId" to "A", "addrs" to emptyList<String>()), mapOf("peerId" to "", "addrs" to listOf(closedAddr)))) {
            assertEquals("INVALID_ARGUMENT", flutter.call("add_multi_addrs", args).errorCode)
        }
        assertEquals("", peerstore)
        assertEquals("ADD_MULTIADDRS_ERROR", add("B", closedAddr, connect = true).errorCode)
        assertTrue(peerstore.contains(closedAddr))
        // A peer id that fails to parse is refused with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", flutter.call("method_peerid_to_cid", mapOf("peerId" to "0OIl")).errorCode)
        // the peer goes away while connected: the holepunch redial fails, yet Flutter gets success
        Peer().use { add("A", it.addr, connect = true) }
        assertEquals("", flutter.call("method_holepunch").value)
        assertEquals("[]", peers())
    }

    @Test
    fun peerStatusIsTheNodesJsonAndIsKept() = Peer().use { peer ->
        add("A", peer.addr, connect = true)
        for (method in listOf("method_peer_status", "method_peer_status_lite")) {
            // Both status methods answer a JSON string with a status field and store that same
            // string in pingInfo.
            val status = flutter.call(method, mapOf("peerId" to "A")).value as String
            assertEquals(2, JSON.parseObject(status).getIntValue("status"))
            assertEquals(status, P2pStateHolder.pingInfo.get())
            assertEquals("{}", flutter.call(method, mapOf("peerId" to "")).value)
            // without a peerId the lookup throws: "{}" is answered and kept
            assertEquals("{}", flutter.call(method, emptyMap<String, Any>()).value)
            assertEquals("{}", P2pStateHolder.pingInfo.get())
        }
    }

    @Test
    fun tunnelPriorityClearingAndLogExport() {
        val dir = BleServiceData.getDataDirectory(YoLeApp.instance)
        val tunnel = mapOf("type" to "unix", "addr" to File(dir, "libp2p.sock").absolutePath)
        // Polled because the node may not have started yet; the tunnel is a unix socket named
        // libp2p.sock in the app's data directory.
        FlutterSide.waitFor { flutter.call("method_tunnel").value == tunnel }
        val priority = mapOf("wifi" to 1, "ble" to 2)
        assertEquals("", flutter.call("method_set_priority", priority).value)
        // The priority map is written as JSON to cfgFilePath.first.
        assertEquals(priority, JSON.parseObject(File(cfgFilePath.first).readText()))
        add("A", closedAddr)
        assertEquals("", flutter.call("method_clear_cfg_file").value)
        assertEquals(listOf("", ""), listOf(cfgFilePath.first, cfgFilePath.second).map { File(it).readText() })
        // Clearing empties the first two config files but leaves the log at cfgFilePath.third.
        assertTrue(File(cfgFilePath.third).length() > 0)
        // the node's log and the app's daily log; never config.json, which holds the private key
        val today = File(dir, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())).absolutePath
        FlutterSide.waitFor { flutter.call("saveLog").value == listOf(today, cfgFilePath.third) }
    }

    @Test
    fun speedtestMovesTheBytesAndAbortStopsIt() = Peer().use { peer ->
        add("A", peer.addr, connect = true)
        val done = flutter.call("method_speedtest", mapOf("peerId" to "A", "totalSize" to 3_000_000, "chunkSize" to 65_536))
        val result = JSON.parseObject(done.value as String)
        assertEquals(3_000_000L, result.getLongValue("bytes"))
        assertEquals(false, result["aborted"])
        // Polled because the reply can come before the peer's reader threads have counted the last
        // bytes.
        FlutterSide.waitFor { peer.received.get() == 3_000_000L }

        // deliver returns its Reply at once and the handler completes it later. A 2^40-byte total
        // cannot finish during the test, and received going past the first run's exact 3,000,000
        // shows the second run is sending.
        val running = flutter.dart.deliver(MainActivity.CHANNEL, "method_speedtest", mapOf("peerId" to "A", "totalSize" to (1L shl 40), "timeout" to 60_000))
        FlutterSide.waitFor { peer.received.get() > 3_000_000L }
        assertEquals("", flutter.call("method_abort_speedtest", mapOf("peerId" to "A")).value)
        // A latch count of 0 means the aborted run has replied.
        FlutterSide.waitFor { running.done.count == 0L }
        val aborted = JSON.parseObject(running.value as String)
        assertEquals(true, aborted["aborted"])
        assertTrue(aborted.getLongValue("bytes") < (1L shl 40))
    }

    @Test
    fun speedtestFailuresStillReplyButAMissingPeerIdNeverDoes() {
        assertEquals("", flutter.call("method_speedtest", mapOf("peerId" to "A")).value) // not connected
        assertEquals("", flutter.call("method_abort_speedtest", mapOf("peerId" to "A")).value) // none running
        val thrown = CopyOnWriteArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions thrown in the handler's coroutines reach the default handler; it is replaced
        // only for this block and restored in finally so other tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
        try {
            val replies = listOf("method_speedtest", "method_abort_speedtest").map {
                flutter.dart.deliver(MainActivity.CHANNEL, it, mapOf("totalSize" to 10))
            }
            // the handler's `!!` throws in its coroutine: no reply, the app goes on answering
            FlutterSide.waitFor { thrown.size == 2 }
            assertTrue(thrown.all { it is NullPointerException })
            // A latch still at 1 means the call never replied.
            assertTrue(replies.all { it.done.count == 1L })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        // The channel still answers after both throws.
        assertEquals("[]", peers())
    }
}
