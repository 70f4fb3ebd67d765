package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodChannel

/**
 * The fixed code identifies this failure on the Dart side. The message may be null.
 */
fun p2pNetworkStatusFailure(result: MethodChannel.Result, e: Exception) {
    result.error("NETWORK_STATUS_FAILED", e.message, null)
}
