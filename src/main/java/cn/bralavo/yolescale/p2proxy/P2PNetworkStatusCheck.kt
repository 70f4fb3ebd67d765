/*
 * Runs the network status check and routes its string result or exception to the matching reply
 * function on the main thread.
 */
package cn.bralavo.yolescale.p2proxy

import cn.bralavo.yolescale.network.NetworkDiagnosticManager
import com.elvishew.xlog.XLog
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun p2pNetworkStatusCheck(result: MethodChannel.Result) {
    try {
        val statusResult = NetworkDiagnosticManager.instance.checkNetworkStatus()
        withContext(Dispatchers.Main) {
            p2pNetworkStatusSuccess(result, statusResult)
        }
    } catch (e: Exception) {
        // Logs only the exception's message, not its stack trace, before handing the exception on.
        XLog.tag("NetworkDiagnostic").e("checkNetworkStatus failed: ${e.message}")
        withContext(Dispatchers.Main) {
            p2pNetworkStatusFailure(result, e)
        }
    }
}
