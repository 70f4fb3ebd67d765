package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodChannel

/**
 * Sends the scan's outcome to Dart unchanged ("error" when nothing was found, "timeout" once the
 * scan ran its time); the devices themselves reach Dart as setMDNSStructuredData.
 */
fun sendScanResult(result: MethodChannel.Result, scanResult: String) {
    result.success(scanResult)
}

/**
 * The fixed code identifies a failed scan on the Dart side.
 */
fun sendScanError(result: MethodChannel.Result) {
    result.error("SCAN_FAILED", "mDNS scan failed", null)
}
