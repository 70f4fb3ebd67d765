/*
 * Reads P2proxy's id and returns it to Flutter on the main thread; on failure it logs the message
 * and returns an empty string, never an error.
 */
package cn.bralavo.yolescale.p2proxy

import com.elvishew.xlog.XLog
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import p2proxy.P2proxy

suspend fun registerP2pHandler(result: MethodChannel.Result) {
    try {
        val id = P2proxy.id()
        withContext(Dispatchers.Main) {
            result.success(id)
        }
    } catch (e: Exception) {
        XLog.tag("P2p registerHandler").d("An exception occurred: ${e.message}")
        withContext(Dispatchers.Main) {
            result.success("")
        }
    }
}
