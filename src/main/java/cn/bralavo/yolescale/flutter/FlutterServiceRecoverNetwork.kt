/*
 * Marks P2P as connected, then tells Flutter the network has recovered and that it should close
 * the alert; the calls are skipped if no channel is set.
 */
package cn.bralavo.yolescale.flutter

import cn.bralavo.yolescale.p2pnetwork.P2pStateHolder
import cn.bralavo.yolescale.utils.MethodChannelManager

/**
 * 网络恢复处理
 */
suspend fun recoverNetwork() {
    // 恢复网络状态
    P2pStateHolder._isP2pConnected.set(true)
    // 通知网络恢复
    MethodChannelManager.channel?.invokeMethod("networkRecovery", null)
    MethodChannelManager.channel?.invokeMethod("closeAlert", null)
}
