/*
 * Sets up the application process at startup: it opens settings, starts network monitoring,
 * configures file logging, prepares the peer-to-peer proxy's configuration files and key, starts
 * the proxy, and maps platform-channel method names to handlers. onCreate fixes the call order:
 * initLibp2pConfig must run before initLibp2p, because it fills the lateinit config fields and
 * cfgFilePath that initLibp2p passes on. After startup, the proxy is told the current network type
 * once, and later changes reach it through NetworkMonitor and ScreenReceiver. The companion's
 * instance gives other code a process-wide handle on the application context.
 */
package cn.bralavo.yolescale

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import cn.bralavo.yolescale.ble.BleServiceData
import cn.bralavo.yolescale.network.NetType
import cn.bralavo.yolescale.network.NetworkMonitor
import cn.bralavo.yolescale.p2proxy.EventType
import cn.bralavo.yolescale.p2proxy.FinderCallback
import cn.bralavo.yolescale.p2proxy.P2PServiceManager
import cn.bralavo.yolescale.p2proxy.receiver.ScreenReceiver
import cn.bralavo.yolescale.utils.MethodChannelManager
import com.alibaba.fastjson.JSON
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.Printer
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.slf4j.helpers.Util
import p2proxy.Libp2pConfig
import p2proxy.LogConfig
import p2proxy.P2proxy
import p2proxy.TunnelConfig
import kotlin.io.writeText

/** The app's settings, opened first thing in YoLeApp.onCreate. */
lateinit var prefs: SharedPreferences

/** priority.json, peerstore.json and p2proxy.log, in that order; set by YoLeApp.initLibp2pConfig. */
lateinit var cfgFilePath: Triple<String, String, String>

class YoLeApp : Application() {

    // Same context as the companion's appContext, reachable from an instance.
    val appContext: Context
        get() = applicationContext

    // Filled by initLibp2pConfig; reading any of these three before it runs throws
    // UninitializedPropertyAccessException.
    private lateinit var mLogcfg: LogConfig
    private lateinit var libp2pCfg: Libp2pConfig
    private lateinit var unixSockCfg: TunnelConfig

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else so that code reached from the steps below can already read
        // YoLeApp.instance or appContext.
        instance = this

        prefs = getSharedPreferences("yolescale_prefs", MODE_PRIVATE)
        // 初始化网络监听
        val networkMonitor = NetworkMonitor(this)
        // Puts the monitor's callback on the system default network, so it hears later switches
        // between networks after this startup.
        networkMonitor.connectivityManager.registerDefaultNetworkCallback(networkMonitor.networkCallback)
        Log.d("NetworkMonitor", "NetworkMonitor started")
        // The logger is set up on a background coroutine that onCreate does not wait for, so XLog
        // output from the steps below may come before XLog.init has run.
        initLogger()
        initLibp2pConfig()
        initLibp2p()
        registerMethodHandlers()
        
        // 注册ScreenReceiver动态广播接收器
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // SCREEN_OFF is only delivered to receivers registered at runtime, which is why this is
        // registered here and not in a manifest.
        registerReceiver(ScreenReceiver(), filter)
    }

    // Hands the prepared configs to the proxy, then sends it one event with the network type seen
    // at this moment.
    private fun initLibp2p() {
        val appcontext = Util.getAppContext()
        try {
            P2proxy.initLibp2p(
                libp2pCfg,
                P2PServiceManager,
                unixSockCfg,
                P2PServiceManager,
                FinderCallback(),
                mLogcfg,
                P2PServiceManager.yoleHandler
            )
        } catch (e: Exception) {
            // A failed init is only logged; the network event below is still sent.
            Log.e("P2PServiceManager", "init: err $e")
        }

        val cm = appcontext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports counts as
        // WIFI. No active network, no capabilities, or any other transport (for example Ethernet
        // only) all give NONE.
        val currentType = cm.activeNetwork?.let {
            cm.getNetworkCapabilities(it)?.run {
                when {
                    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetType.WIFI
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetType.CELLULAR
                    else -> NetType.NONE
                }
            } ?: NetType.NONE
        } ?: NetType.NONE
        // Example: on mobile data with no Wi-Fi, currentType is CELLULAR, so ON_NOTIFY_NET is sent
        // with NetType.CELLULAR.code; with no active network, ON_NET_OFFLINE is sent with
        // NetType.NONE.code.
        if (currentType == NetType.NONE) {
            Log.i("P2PServiceManager", "init network type: offline")
            // The call is launched on the IO dispatcher so it runs off the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                p2proxy.P2proxy.onChange(
                    EventType.ON_NET_OFFLINE.code,
                    "",
                    NetType.NONE.code,
                    P2PServiceManager.yoleHandler
                )
            }
        } else {
            Log.i("P2PServiceManager", "init network type: $currentType")
            CoroutineScope(Dispatchers.IO).launch {
                p2proxy.P2proxy.onChange(
                    EventType.ON_NOTIFY_NET.code,
                    "",
                    currentType.code,
                    P2PServiceManager.yoleHandler
                )
            }
        }
    }

    // 注册方法通道处理器
    private fun registerMethodHandlers() {
        // Each key is a method name coming over the channel. Assigning a key a second time
        // replaces its earlier handler, so every name here maps to exactly one lambda.
        val methodHandlers = MethodChannelManager.methodHandlers
        methodHandlers["method_register_peer"] = { call, result -> P2PServiceManager.registerPeer(call, result) }
        methodHandlers["method_close_peer"] = { call, result -> P2PServiceManager.closePeer(call, result) }
        methodHandlers["method_clear_cfg_file"] = { call, result -> P2PServiceManager.clearCfgFile(call, result) }
        methodHandlers["method_peer_status"] = { call, result -> P2PServiceManager.peerStatus(call, result) }
        methodHandlers["method_peer_status_lite"] = { call, result -> P2PServiceManager.peerStatusLite(call, result) }
        methodHandlers["method_tunnel"] = { call, result -> P2PServiceManager.tunnel(call, result) }
        methodHandlers["method_peers"] = { call, result -> P2PServiceManager.peers(call, result) }
        methodHandlers["getNetworkInfo"] = { call, result -> P2PServiceManager.getNetworkInfo(call, result) }
        methodHandlers["method_peerid_to_cid"] = { call, result -> P2PServiceManager.peerIdToCid(call, result) }
        methodHandlers["method_holepunch"] = { call, result -> P2PServiceManager.holePunch(call, result) }
        methodHandlers["mDnsResolve"] = { call, result -> P2PServiceManager.mDnsResolve(call, result) }
        methodHandlers["isWifiConnected"] = { call, result -> P2PServiceManager.isWifiConnected(call, result) }
        methodHandlers["ismDNSDlnaPlay"] = { call, result -> P2PServiceManager.ismDNSDlnaPlay(call, result) }
        methodHandlers["method_set_priority"] = { call, result -> P2PServiceManager.setPriority(call, result) }
        methodHandlers["saveLog"] = { call, result -> P2PServiceManager.saveLog(call, result) }
        methodHandlers["method_speedtest"] = { call, result -> P2PServiceManager.speedTest(call, result) }
        methodHandlers["method_abort_speedtest"] = { call, result -> P2PServiceManager.abortSpeedTest(call, result) }
        methodHandlers["getDeviceId"] = { call, result -> P2PServiceManager.getDeviceId(call, result) }
        methodHandlers["add_multi_addrs"] = { call, result -> P2PServiceManager.addMultiAddrs(call, result) }
        methodHandlers["libP2pBleFactory"] = { call, result -> P2PServiceManager.libP2pBleFactory(call, result) }
        methodHandlers["onChangeEventTypeNET"] = { call, result -> P2PServiceManager.onChangeEventTypeNET(call, result) }
        methodHandlers["checkNetworkStatus"] = { call, result -> P2PServiceManager.checkNetworkStatus(call, result) }
        methodHandlers["checkDNSService"] = { call, result -> P2PServiceManager.checkDNSService(call, result) }
        methodHandlers["checkNetworkStability"] = { call, result -> P2PServiceManager.checkNetworkStability(call, result) }
        methodHandlers["forceDisconnectBluetooth"] = { call, result -> P2PServiceManager.forceDisconnectBluetooth(call, result) }
        methodHandlers["getMDNSStructuredData"] = { call, result -> P2PServiceManager.getMDNSStructuredData(call, result) }
        methodHandlers["connectAllAddrs"] = { call, result -> P2PServiceManager.connectAllAddrs(call, result) }
        // The only handler here not passed to P2PServiceManager; it answers success(null) right
        // after starting the player.
        methodHandlers["openPlayer"] = { _, result ->
            startActivity(Intent(this, ExoPlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            result.success(null)
        }
    }

    private fun initLogger() {
        CoroutineScope(Dispatchers.IO).launch {
            val logPath = BleServiceData.getDataDirectory(this@YoLeApp)

            val filePrinter = FilePrinter.Builder(logPath.path)
                .fileNameGenerator(DateFileNameGenerator())
                .backupStrategy(FileSizeBackupStrategy(3 * 1024 * 1024L))
                .cleanStrategy(FileLastModifiedCleanStrategy(7 * 24 * 60 * 60 * 1000L))
                .flattener { timeMillis, level, tag, message ->
                    val dateUtils = AndroidDateUtils()
                    val time = dateUtils.format("yyyy-MM-dd HH:mm:ss", timeMillis)
                    // Only the five standard levels get a letter; any other level, such as
                    // Log.ASSERT, is written as UNKNOWN. A line looks like "<time> D/tag:
                    // message".
                    val levelStr = when (level) {
                        Log.VERBOSE -> "V"
                        Log.DEBUG -> "D"
                        Log.INFO -> "I"
                        Log.WARN -> "W"
                        Log.ERROR -> "E"
                        else -> "UNKNOWN"
                    }

                    "$time $levelStr/$tag: $message"
                }
                .build()

            // Each log entry goes to both logcat and the rolling files.
            val printers = arrayOf<Printer>(AndroidPrinter(), filePrinter)
            XLog.init(
                LogConfiguration.Builder()
                    .tag("Acme")
                    .t()
                    .st(2)
                    .b()
                    .build(),
                *printers
            )
            XLog.tag("MainActivity").d("Application onCreate called")
        }
    }

    companion object {
        /**
         * Volatile so that a value written on the main thread in onCreate is visible to other
         * threads.
         */
        @Volatile
        @JvmStatic
        lateinit var instance: YoLeApp

        /**
         * Throws UninitializedPropertyAccessException if read before onCreate has set instance.
         */
        val appContext: Context
            get() = instance.applicationContext
    }

    private fun initLibp2pConfig() {
        mLogcfg = LogConfig()
        libp2pCfg = Libp2pConfig()

        val p2pLogPath = BleServiceData.getDataDirectory(Util.getAppContext())
        val p2pLog = File(p2pLogPath, "p2proxy.log")
        // The three files are created empty when missing and kept as they are otherwise.
        if (!p2pLog.exists()) p2pLog.createNewFile()

        val priorityTextPath = BleServiceData.getDataDirectory(Util.getAppContext())
        val priorityText = File(priorityTextPath, "priority.json")
        if (!priorityText.exists()) priorityText.createNewFile()

        val storePath = BleServiceData.getDataDirectory(Util.getAppContext())
        val store = File(storePath, "peerstore.json")
        if (!store.exists()) store.createNewFile()

        // Order is priority.json, peerstore.json, p2proxy.log; each field below reads its own file
        // by position.
        cfgFilePath = Triple(
            priorityText.absolutePath,
            store.absolutePath,
            p2pLog.absolutePath
        )
        mLogcfg.apply {
            hostname = "acme home test"
            logPath = cfgFilePath.third
            level = "debug"
        }

        val addrs = listOf(
            "/ip4/0.0.0.0/udp/0/quic-v1",
            "/ip4/0.0.0.0/tcp/0",
            "/ip6/::/udp/0/quic-v1",
            "/ip6/::/tcp/0"
        )
        // Listens on every IPv4 and IPv6 interface, over both QUIC (UDP) and TCP. Port 0 lets the
        // OS pick a free port. The list is passed as a JSON array string.
        libp2pCfg.addrsJSON = JSON.toJSONString(addrs)

        val configPath = BleServiceData.getDataDirectory(Util.getAppContext())
        val config = File(configPath, "config.json")
        // optString returns "" when private_key is absent. A config.json that is not valid JSON
        // makes JSONObject throw, and nothing in this method catches that.
        val privateKey = if (config.exists()) {
            val json = JSONObject(config.readText())
            json.optString("private_key")
        } else {
            config.createNewFile()
            ""
        }
        // An empty key, whether from a new file or a missing field, leads to a fresh key.
        // config.json is then overwritten so that it holds only private_key, which keeps the same
        // identity across restarts.
        val pkey = if (privateKey == "") {
            val key = P2proxy.generatePrivateKey()
            val json = JSONObject().apply {
                put("private_key", key)
            }
            config.writeText(json.toString())
            key
        } else privateKey
        libp2pCfg.privateKey = pkey
        /// 指定域名解析
        val dnsServers = listOf("8.8.8.8", "114.114.114.114", "223.5.5.5")
        // The three resolvers are passed to the proxy as one JSON array string.
        libp2pCfg.dnsServersJSON = JSON.toJSONString(dnsServers)

        /// 指定p2p服务器
        libp2pCfg.yoleServer = "https://center.acme.example/"
        // Each path is read from cfgFilePath by its position in the triple.
        libp2pCfg.peerstorePath = cfgFilePath.second
        libp2pCfg.priorityCfgPath = cfgFilePath.first

        /// 指定sock
        val path = BleServiceData.getDataDirectory(Util.getAppContext())
        // A socket file left from an earlier run is removed here so the tunnel can use this path
        // again.
        val sockFile = File(path, "libp2p.sock")

        try {
            // 如果套接字文件已存在，尝试删除
            if (sockFile.exists()) {
                if (!sockFile.delete()) {
                    Log.e("P2PServiceManager", "Failed to delete existing socket file")
                    // 如果删除失败，尝试使用不同的策略（如添加 deleteOnExit）
                    sockFile.deleteOnExit()
                }
                // 等待文件被删除，最多 5 次
                var attempts = 0
                // Polls at most five times at 100 ms each, which blocks the calling thread (the
                // main thread, from onCreate) for up to about 500 ms.
                while (sockFile.exists() && attempts < 5) {
                    Thread.sleep(100)
                    attempts++
                }
                if (sockFile.exists()) {
                    Log.e("P2PServiceManager", "Socket file still exists after deletion attempts")
                }
            }
        } catch (e: Exception) {
            // Errors are only logged; the same path is still used for the tunnel config below.
            Log.e("P2PServiceManager", "Error handling socket file: ${e.message}")
        }

        val socketPath = sockFile.absolutePath
        unixSockCfg = TunnelConfig()
        // Sets up a Unix-domain socket at the file path above, with a dial timeout of 6.
        unixSockCfg.network = "unix"
        unixSockCfg.addr = socketPath
        unixSockCfg.dialTimeout = 6
    }
}
