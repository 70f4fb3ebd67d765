package cn.bralavo.yolescale.flutter

import cn.bralavo.yolescale.utils.MethodChannelManager

/**
 * 打开弹窗
 */
private suspend fun openAlert() {
    // Skipped while the channel is null. The argument is an empty string.
    MethodChannelManager.channel?.invokeMethod("openAlert", "")
}
