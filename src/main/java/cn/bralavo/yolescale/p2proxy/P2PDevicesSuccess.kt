/*
 * Hands a device-list JSON string back to Flutter unchanged as a success.
 */
package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodChannel

fun p2pDevicesSuccess(result: MethodChannel.Result, devicesJson: String) {
    result.success(devicesJson)
}
