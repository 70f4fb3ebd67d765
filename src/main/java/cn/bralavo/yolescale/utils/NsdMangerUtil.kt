package cn.bralavo.yolescale.utils

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.elvishew.xlog.XLog

/**
 * State of the one Android NSD discovery that resolveNsd runs: services named serviceName are
 * handed to infoCallBack once each.
 */
object NsdMangerUtil {
    var nsdManager: NsdManager? = null
    var serviceName: String = ""
    var isResolve = false
    var infoCallBack: ((NsdServiceInfo, Int) -> Unit)? = null
    val desList = mutableListOf<String>()
    var mDiscoveryListener: NsdManager.DiscoveryListener? = null

    fun createDiscoverListener() = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            XLog.tag("NsdMangerUtil").d("discovery failed $errorCode")
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

        override fun onDiscoveryStarted(serviceType: String) {}

        override fun onDiscoveryStopped(serviceType: String) {}

        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            if (serviceInfo.serviceName == serviceName && !desList.contains(serviceInfo.serviceName)) {
                desList.add(serviceInfo.serviceName)
                isResolve = true
                infoCallBack?.invoke(serviceInfo, 0)
            }
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            desList.remove(serviceInfo.serviceName)
        }
    }
}
