package cn.bralavo.yolescale.utils

import android.content.Context
import android.net.wifi.WifiManager

import cn.bralavo.yolescale.p2pnetwork.MulticastLockManager

import com.elvishew.xlog.XLog

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Collections

import javax.jmdns.JmDNS
import javax.jmdns.ServiceListener
import javax.jmdns.impl.JmDNSImpl
import javax.jmdns.impl.DNSRecord
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.impl.ServiceEventImpl
import javax.jmdns.impl.ServiceInfoImpl

object JmDNSNewUtil {

    @JvmField
    var jmdns: JmDNSImpl? = null
    @JvmField
    val serviceListeners = mutableMapOf<String, ServiceListener>()
    /** The service type each stored listener listens to, by the same tag. */
    private val serviceTypes = mutableMapOf<String, String>()


    /**
     * 添加局域网设备发现服务
     * @param type                  用来标识不同服务监听，停止时需要
     * @param serviceType           服务类型
     * @param peer                  过滤指定设备发现服务
     * @param onResolved            解析到设备信息后回调
     * @param onAdded               dnsServiceListener 添加了服务
     * @param isDlna                是否是DLNA模式
     */
    @Synchronized
    fun addServiceDiscovery(type: String, serviceType:String, peer:String?, onResolved: ((ServiceInfoImpl) -> Unit)? = null, onAdded: ((ServiceInfoImpl) -> Unit)? = null, isDlna:Boolean = type == "dlna") {

        // Adds and removes run one at a time, so an add never joins the JmDNS that a remove is
        // closing (which takes seconds).
        // One JmDNS instance is created here and shared by every listener. If creating it fails,
        // it stays null and no listener is added, but the multicast lock below is still acquired.
        if (jmdns == null) {
            try {
                val wifiManager = MulticastLockManager.appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val ipAddress = try {
                    val ip = wifiManager.connectionInfo.ipAddress
                    // WifiManager stores the IPv4 address low byte first, so the low byte is the
                    // first octet. For example, 0x0101A8C0 becomes 192.168.1.1.
                    InetAddress.getByAddress(
                        byteArrayOf(
                            (ip and 0xff).toByte(),
                            (ip shr 8 and 0xff).toByte(),
                            (ip shr 16 and 0xff).toByte(),
                            (ip shr 24 and 0xff).toByte()
                        )
                    )
                } catch (e: UnknownHostException) {
                    InetAddress.getByName("127.0.0.1")
                }
                jmdns = JmDNSImpl(ipAddress, null)
            } catch (e: Exception) {
                XLog.tag("JmDNS").e("Failed to create JmDNS: ${e.message}")
            }
        }

        // The lock is acquired on every call and released on every removeServiceDiscovery call.
        MulticastLockManager.acquire()

        jmdns?.let { it ->
            // Each listener keeps its own names: a device that another running discovery handled
            // first still reaches this one.
            val peerNameList = mutableListOf<String>()
            // Names already handed on: JmDNS may resolve a service again after the hand-on below.
            val handedOn = Collections.synchronizedSet(mutableSetOf<String>())
            val listener = object : ServiceListener {
                override fun serviceAdded(event: ServiceEvent) {

                    // Each device name is handled once. Later serviceAdded events for the same
                    // name are dropped.
                    if (!peerNameList.contains(event.name)) {
                        peerNameList.add(event.name)
                        XLog.tag("JmDNS-serviceAdded").d("Device found: hostname=${event.info.niceTextString}, peerID=${event.name}," + "type=${event.type}")

                        // In DLNA mode the matching peer is reported straight from serviceAdded.
                        // Any other device is resolved first, blocking this callback for up to 30
                        // × 200 ms = 6 s.
                        if (isDlna && peer == event.name && handedOn.add(event.name)) {
                            onAdded?.invoke(event.info as ServiceInfoImpl)
                        } else {
                            // 主动解析服务信息，最多等待 30 次 × 200ms
                            (event.source as JmDNS?)?.let { dns ->
                                dns.getServiceInfo(event.type, event.name, false, 6000L)?.run {
                                    synchronized(this) {
                                        var i = 0
                                        while (i < 30 && !hasTxt(this)) {
                                            try { (this as Object).wait(200) } catch (e: InterruptedException) { }
                                            i++
                                        }
                                    }
                                    // JmDNS sends no serviceResolved for an info its cache already
                                    // held complete, so the info is handed on here as well;
                                    // serviceResolved drops it if its TXT record is not in yet.
                                    serviceResolved(ServiceEventImpl(dns as JmDNSImpl, event.type, event.name, this))
                                }
                            }
                        }
                    }
                }

                override fun serviceRemoved(event: ServiceEvent) {

                }

                override fun serviceResolved(event: ServiceEvent) {
                    // Each service is handed on once, and only with its TXT record: JmDNS 3.4.1
                    // reports hasData() before the TXT record is in.
                    if (!hasTxt(event.info) || !handedOn.add(event.name)) return

                    if (isDlna) {
                        if (peer == event.name) {
                            onAdded?.invoke(event.info as ServiceInfoImpl)
                        }
                    } else {
                        try {

                            // For this service type, every resolved device is passed on and peer
                            // is ignored. For other types, an empty peer accepts all devices.
                            if (serviceType == "_yoleos._tcp.local.") {
                                onResolved?.invoke(event.info as ServiceInfoImpl)

                            } else {
                                if (peer.isNullOrEmpty() || peer == event.name) {
                                    onResolved?.invoke(event.info as ServiceInfoImpl)
                                }
                            }


                        } catch (e: Exception) {
                            XLog.tag("xm--------").d("onServiceFound error" + e.message)
                        }

                    }
                }
            }
            it.addServiceListener(serviceType, listener)
            // A second call with the same type replaces the stored listener for that type; the
            // replaced one is removed and its lock released, as removeServiceDiscovery would.
            serviceListeners.put(type, listener)?.let { old ->
                it.removeServiceListener(serviceTypes[type], old)
                MulticastLockManager.release()
            }
            serviceTypes[type] = serviceType
        }
    }

    /**
     * Address known and TXT record in. Told from the TXT bytes, not the properties: JmDNS 3.4.1
     * decodes the properties once and keeps them, so reading them before the record is in would
     * leave them empty for good.
     */
    private fun hasTxt(info: ServiceInfo) = info.hasData() && !info.textBytes.contentEquals(DNSRecord.EMPTY_TXT)

    /**
     * 移除局域网设备发现服务
     * @param type                 :移除指定的监听服务
     */
    @Synchronized
    fun removeServiceDiscovery(type: String) {
        try {
            XLog.tag("JmDNS").d("Removing service discovery for type: $type")
            serviceListeners[type]?.let {
                jmdns?.removeServiceListener(serviceTypes[type], it)
                serviceListeners.remove(type)
            }
        } catch (e: Exception) {
            XLog.tag("JmDNS").e("Failed to remove service discovery: ${e.message}")
        } finally {
            // JmDNS is closed and cleared only once no listeners remain, so the next add creates a
            // new instance.
            if (serviceListeners.isEmpty()) {
                try {
                    jmdns?.unregisterAllServices()
                    jmdns?.close()
                    jmdns = null
                } catch (e: Exception) {
                    XLog.tag("JmDNS").e("Failed to stop JmDNS: ${e.message}")
                }
            }
            // This runs whether or not a listener was stored for type.
            MulticastLockManager.release()
        }
    }

    @JvmField
    val peerNameList = mutableListOf<String>()
}
