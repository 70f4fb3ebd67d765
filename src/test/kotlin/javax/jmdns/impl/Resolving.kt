package javax.jmdns.impl

import java.net.Inet4Address
import javax.jmdns.ServiceInfo
import javax.jmdns.impl.constants.DNSRecordClass

/** A service as JmDNS holds it while it resolves; its setters and records are package-private. */
object Resolving {
    /** Host and address in, no TXT record yet. */
    fun addressOnly(type: String, name: String, address: Inet4Address) =
        ServiceInfoImpl(type, name, "", 4001, 0, 0, false, null as ByteArray?).apply { setServer("box.local."); addAddress(address) }

    /** The TXT record arrives, as JmDNS passes it in from its cache. */
    fun txtArrives(info: ServiceInfoImpl, vararg txt: Pair<String, String>) {
        val text = ServiceInfo.create(info.type, info.name, 0, 0, 0, mapOf(*txt)).textBytes
        info.updateRecord(null, System.currentTimeMillis(), DNSRecord.Text(info.qualifiedName, DNSRecordClass.CLASS_IN, false, 120, text))
    }
}
