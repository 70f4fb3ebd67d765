/*
 * Reports an exception to Flutter as a NETWORK_CHECK_FAILED error, switching to the main thread to
 * send it.
 */
package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun replyNetworkCheckFailed(result: MethodChannel.Result, e: Exception) {
    withContext(Dispatchers.Main) {
        result.error("NETWORK_CHECK_FAILED", e.message, null)
    }
}
