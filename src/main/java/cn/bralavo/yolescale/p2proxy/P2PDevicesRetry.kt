/*
 * Replies to a Flutter call with a fixed retry message as success, not error.
 */
package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodChannel

fun p2pDevicesRetry(result: MethodChannel.Result) {
    result.success("请重试")
}
