/*
 * Sends a "networkRecovery" call with the peer id over the shared method channel on the main
 * thread; nothing is sent when the channel is null.
 */
package cn.bralavo.yolescale.p2proxy

import cn.bralavo.yolescale.utils.MethodChannelManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun notifyNetworkRecovery(peerId: String) {
    CoroutineScope(Dispatchers.Main).launch {
        val map = mapOf("peerId" to peerId)
        MethodChannelManager.channel?.invokeMethod("networkRecovery", map)
    }
}
