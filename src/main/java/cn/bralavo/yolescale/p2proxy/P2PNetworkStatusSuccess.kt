package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodChannel

/**
 * Sends the status JSON to Dart unchanged. It is called on Main by p2pNetworkStatusCheck.
 */
fun p2pNetworkStatusSuccess(result: MethodChannel.Result, statusResult: String) {
    result.success(statusResult)
}
