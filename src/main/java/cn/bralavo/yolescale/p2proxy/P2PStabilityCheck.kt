/*
 * Runs the network stability check, then replies to Flutter on the main thread with its string or,
 * on any exception, a STABILITY_CHECK_FAILED error.
 */
package cn.bralavo.yolescale.p2proxy

import cn.bralavo.yolescale.network.NetworkDiagnosticManager
import com.elvishew.xlog.XLog
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun p2pStabilityCheck(result: MethodChannel.Result) {
    try {
        // Runs on the caller's dispatcher; only the reply is moved to the main thread.
        val stabilityResult = NetworkDiagnosticManager.instance.checkNetworkStability()
        withContext(Dispatchers.Main) {
            p2pStabilityCheckSuccess(result, stabilityResult)
        }
    } catch (e: Exception) {
        XLog.tag("NetworkDiagnostic").e("checkNetworkStability failed: ${e.message}")
        withContext(Dispatchers.Main) {
            p2pStabilityCheckFailure(result, e)
        }
    }
}
