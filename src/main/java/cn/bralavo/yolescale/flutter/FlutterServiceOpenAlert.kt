/*
 * Tells Flutter to open its alert; skipped if no channel is set.
 */
package cn.bralavo.yolescale.flutter

import cn.bralavo.yolescale.utils.MethodChannelManager

/**
 * 打开弹窗
 */
suspend fun openAlert() {
    MethodChannelManager.channel?.invokeMethod("openAlert", "")
}
