/*
 * Passes the DNS check's string result to Flutter unchanged as success.
 */
package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodChannel

fun p2pDnsCheckSuccess(result: MethodChannel.Result, dnsResult: String) {
    result.success(dnsResult)
}
