/*
 * Sends the tunnel type and address to Flutter as a map; skipped if no channel is set.
 */
package cn.bralavo.yolescale.flutter

import cn.bralavo.yolescale.utils.MethodChannelManager

/**
 * 更新 Tunnel 状态
 */
suspend fun updateTunnel(type: String, addr: String) {
    MethodChannelManager.channel?.invokeMethod("updateTunnel", mapOf("type" to type, "addr" to addr))
}
