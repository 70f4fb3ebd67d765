/*
 * Reports a failed DNS check to Flutter under a fixed error code.
 */
package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodChannel

fun p2pDnsCheckFailure(result: MethodChannel.Result, e: Exception) {
    result.error("DNS_CHECK_FAILED", e.message, null)
}
