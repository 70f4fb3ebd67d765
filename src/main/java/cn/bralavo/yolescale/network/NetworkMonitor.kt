/*
 * Watches connectivity through a ConnectivityManager callback and reports network switches and
 * losses to other components. When a network is lost, onLost records the time and schedules a 2000
 * ms task on the main-thread handler that invokes "networkNotAvailable" on the method channel.
 * onAvailable cancels that task. If the network returns within 1..2000 ms with an unchanged type,
 * it stops there. Otherwise it updates lastConfirmedType, clears pendingLostTime, and posts a task
 * that logs the usable addresses and sends ON_NET_SWITCH with a NetType code to P2PServiceManager.
 * Capability changes are copied into NetworkCheckerUtil.current.
 */
package cn.bralavo.yolescale.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log

import cn.bralavo.yolescale.YoLeApp
import cn.bralavo.yolescale.p2pnetwork.NetworkCheckerUtil
import cn.bralavo.yolescale.p2proxy.EventType
import cn.bralavo.yolescale.p2proxy.P2PServiceManager
import cn.bralavo.yolescale.utils.MethodChannelManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NetworkMonitor(app: YoLeApp) {

    val connectivityManager =
        app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Both the delayed loss notification and the switch notification run on the main looper.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the runnable scheduled by the latest onLost, so that onAvailable can remove it.
     */
    var disconnectionTimer: Runnable? = null
    var pendingLostTime = 0L  // 用来记录最后一次断开的时间
    /**
     * -3 matches no type constant, so the first onAvailable always counts as a change and is
     * reported.
     */
    var lastConfirmedType = -3 // 初始化一个非法类型
    var pendingLostType = -3 // 初始化一个非法类型
    var networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // 检测有网络
            Log.d("NetworkMonitor", "网络可用事件")
            val currentType = getCurrentNetworkType()
            // With pendingLostTime at 0, this is the full epoch time and falls far outside
            // 1..2000. Example: a loss at t followed by onAvailable at t+1500 gives 1500, which
            // counts as short.
            val timeSinceLost = System.currentTimeMillis() - pendingLostTime
            val isShortDisruption = timeSinceLost in 1..2000

            // 清除上一个断开计时器
            disconnectionTimer?.let { handler.removeCallbacks(it) }

            // Both conditions are needed. The same type after 3000 ms, or WiFi to cellular after
            // 500 ms, is still reported. The loss task is already cancelled, so a short blip with
            // the same type produces no event at all.
            if (currentType == lastConfirmedType && isShortDisruption) {
                Log.d("NetworkMonitor", "网络短暂断开但类型未变（${getTypeName(currentType)}），忽略")
                return
            }

            // 更新状态
            val prevType = lastConfirmedType
            lastConfirmedType = currentType
            // Resetting keeps a later onAvailable with no onLost in between from counting as a
            // short disruption.
            pendingLostTime = 0

            // 派发通知
            handler.post {
                val prev = getTypeName(prevType)
                val curr = getTypeName(currentType)
                val manager = YoLeApp.instance.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Addresses come from whatever network is active when the posted task runs, not
                // necessarily the network passed to onAvailable.
                val activeNetwork = manager.activeNetwork
                var addressStrings: List<String> = emptyList()

                if (activeNetwork != null) {
                    val linkProperties = manager.getLinkProperties(activeNetwork)
                    if (linkProperties != null) {
                        val addresses = mutableListOf<String>()
                        // Both names point to the same list, so additions made in the loop show up
                        // here. The list stays empty if there is no active network or no link
                        // properties.
                        addressStrings = addresses
                        linkProperties.linkAddresses.forEach { linkAddress ->
                            linkAddress.address?.let { address ->
                                // 只保留非链路本地、非回环地址
                                if (!address.isLinkLocalAddress && !address.isLoopbackAddress) {
                                    addresses.add(address.toString())
                                }
                            }
                        }
                    }
                }
                Log.d("NetworkMonitor", "网络变更：从 $prev 到 $curr, 地址: $addressStrings")
                // 网络漫游 TODO ： 当网络发生漫游时需要处理掉线重连逻辑

                P2PServiceManager.onChange(EventType.ON_NET_SWITCH, when (currentType) {
                    // NETWORK_TYPE_NONE (-1) falls through to NetType.NONE.
                    NETWORK_TYPE_WIFI -> NetType.WIFI.code
                    NETWORK_TYPE_MOBILE -> NetType.CELLULAR.code
                    else -> NetType.NONE.code  // None 或其他
                })
            }
        }

        override fun onLost(network: Network) {
            // 断网后延迟2秒再派发，2000ms以内再次上线则跳过派发
            // 记录断开时间
            pendingLostTime = System.currentTimeMillis()
            pendingLostType = lastConfirmedType
            Log.d("NetworkMonitor", "网络断开事件")
            // 启动延迟确认任务
            disconnectionTimer = Runnable {
                // This runs only if no onAvailable removes the runnable within 2000 ms.
                CoroutineScope(Dispatchers.Main).launch {
                    notifyNetworkNotAvailable()
                }
            }
            // 启动断开延迟
            handler.postDelayed(disconnectionTimer!!, 2000)

        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            // Records the capabilities of any network that reports a change, not only the active
            // one.
            NetworkCheckerUtil.current = networkCapabilities
        }

        private fun notifyNetworkNotAvailable() {
            MethodChannelManager.channel?.invokeMethod("networkNotAvailable", null)
        }

    }

    private val NETWORK_TYPE_NONE = -1
    private val NETWORK_TYPE_WIFI = 0
    private val NETWORK_TYPE_MOBILE = 1

    private fun getCurrentNetworkType(): Int {
        val caps = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return when {
            caps == null -> NETWORK_TYPE_NONE
            // WiFi is checked first, so a network with both transports is reported as WiFi. Other
            // transports count as none.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NETWORK_TYPE_WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NETWORK_TYPE_MOBILE
            else -> NETWORK_TYPE_NONE
        }
    }

    /**
     * Any unmatched value, such as the initial -3, gets the else label.
     */
    private fun getTypeName(type: Int): String = when (type) {
        NETWORK_TYPE_NONE -> "无网络"
        NETWORK_TYPE_WIFI -> "WiFi"
        NETWORK_TYPE_MOBILE -> "移动数据"
        else -> "未知"
    }

}
