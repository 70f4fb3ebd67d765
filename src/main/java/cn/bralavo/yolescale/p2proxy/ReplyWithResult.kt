/*
 * Sends a string as a successful Flutter reply, switching to the main thread first.
 */
package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun replyWithResult(result: MethodChannel.Result, value: String) {
    withContext(Dispatchers.Main) {
        result.success(value)
    }
}
