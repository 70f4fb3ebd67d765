/*
 * Passes the stability check's string result to Flutter unchanged as success.
 */
package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodChannel

fun p2pStabilityCheckSuccess(result: MethodChannel.Result, stabilityResult: String) {
    result.success(stabilityResult)
}
