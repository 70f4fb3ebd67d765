/*
 * Finds a peer through Android's built-in DNS-SD discovery and returns its address as "host:port".
 * It stores the service name, an NsdManager and a resolve callback in NsdMangerUtil, then starts
 * discovery of "_p2proxy._udp". It then suspends on a CompletableDeferred that the resolve
 * listener completes, with a 6000 ms limit and "" as the default.
 */
package cn.bralavo.yolescale.p2pnetwork

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import cn.bralavo.yolescale.YoLeApp
import cn.bralavo.yolescale.utils.NsdMangerUtil
import com.elvishew.xlog.XLog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

//是使用android 自带的 服务发现组件

private suspend fun CoroutineScope.resolveNsd(serviceName: String): String {
    var result="";
    val networkResult = CompletableDeferred<String>()


    // The error code is not used; the callback only resolves the given service info and completes
    // networkResult from the listener.
    var infoCallBack = fun(serviceInfo: NsdServiceInfo,errorCode:Int) {
        NsdMangerUtil?.isResolve = false
        TDevice.runOnUiThread {
            NsdMangerUtil?.nsdManager?.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                override fun onResolveFailed(p0: NsdServiceInfo?, p1: Int){
                    XLog.tag("xm--------").d("resolve error $p1")
                    // Failure completes the deferred exceptionally, so the await below rethrows it
                    // rather than waiting out the timeout.
                    networkResult.completeExceptionally(Throwable("to resolve Service fail"))

                }

                override fun onServiceResolved(server: NsdServiceInfo)  {
                    XLog.tag("xm--------").d("on resolve service ${server.toString()}")
                    try {
                        var inetAddress = server.host
                        var host = inetAddress.hostAddress
                        val port: Int = server.getPort()
                        XLog.tag("xm--------").d("on resolve service host：$host port: $port")
                        result = "$host:${port}"
                        networkResult.complete(result)
                    } catch (e: Exception) {
                        XLog.tag("xm--------").d("error resolve service ${e.message}")
                    }

                }
            })
        }

    }

    NsdMangerUtil.serviceName = serviceName
    // If the system service is not an NsdManager this is null, and the ?. calls below then do
    // nothing.
    NsdMangerUtil.nsdManager= YoLeApp.instance.appContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
    NsdMangerUtil.infoCallBack=infoCallBack
    MulticastLockManager.acquire()
    // Cleared before each new discovery run.
    NsdMangerUtil.desList.clear()

    XLog.tag("xm--------").d("start")

    val discoverListener = NsdMangerUtil.createDiscoverListener()
    NsdMangerUtil.mDiscoveryListener= discoverListener
    try {
        NsdMangerUtil.nsdManager?.discoverServices("_p2proxy._udp", NsdManager.PROTOCOL_DNS_SD, discoverListener)
    } catch (e: Exception) {
        XLog.tag("xm--------").d("mDnsService ---- discoverServices error ${e.message}")
    }

    return withTimeoutOrDefault(6000L, "") {
        networkResult.await()
    }
}
