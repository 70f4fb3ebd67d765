/*
 * Flutter channel handler that runs one mDNS lookup for the requested service type with a new
 * JmDNSManager, under the session key "scan". The session is stopped before and after the lookup.
 * The outcome is passed to sendScanResult on the Main dispatcher, or sendScanError when anything
 * throws.
 */
package cn.bralavo.yolescale.p2proxy


import com.elvishew.xlog.XLog

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun scanMdnsStructuredData(call: MethodCall, result: MethodChannel.Result) {
    try {
        val serviceName = call.argument<String>("serviceName")
        // The lookup uses "_p2proxy._udp" when the caller sends no searchType.
        val searchType = call.argument<String>("searchType") ?: "_p2proxy._udp"

        // A new manager is created for each call, so no scanner state is kept between calls.
        val scanner = JmDNSManager()
        // 先停止可能的扫描
        scanner.stopMDNS("scan")
        val types =
            scanner.resolveMDNS(
                searchType,
                "scan",
            )
        // 扫描结束后，手动停止
        scanner.stopMDNS("scan")

        withContext(Dispatchers.Main) {
            // The value from resolveMDNS is handed over as is for formatting.
            sendScanResult(result, types)
        }
    } catch (e: Exception) {
        XLog.tag("P2PServiceManager").e("getMDNSStructuredData error: ${e.message}")
        withContext(Dispatchers.Main) {
            sendScanError(result)
        }
    }
}
