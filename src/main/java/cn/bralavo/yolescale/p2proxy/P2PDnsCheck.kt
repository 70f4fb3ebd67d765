/*
 * Runs a DNS check and reports its string outcome, or the exception, back to the waiting Flutter
 * call.
 */
package cn.bralavo.yolescale.p2proxy

import cn.bralavo.yolescale.network.NetworkDiagnosticManager
import com.elvishew.xlog.XLog
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun p2pDnsCheck(result: MethodChannel.Result) {
    try {
        val dnsResult = NetworkDiagnosticManager.instance.checkDNSService()
        // Flutter results must be delivered on the main thread, so both outcomes switch to
        // Dispatchers.Main.
        withContext(Dispatchers.Main) {
            p2pDnsCheckSuccess(result, dnsResult)
        }
    } catch (e: Exception) {
        XLog.tag("NetworkDiagnostic").e("checkDNSService failed: ${e.message}")
        withContext(Dispatchers.Main) {
            p2pDnsCheckFailure(result, e)
        }
    }
}
