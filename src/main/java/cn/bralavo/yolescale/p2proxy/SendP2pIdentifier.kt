/*
 * Runs libP2pBleFactoryAction with the call's identifier argument on the IO dispatcher, then
 * returns its result to Flutter on the main thread.
 */
package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendP2pIdentifier(call: MethodCall, result: MethodChannel.Result) {
    val identifier = call.argument<String>("identifier")
    val resultStr = withContext(Dispatchers.IO) {
        libP2pBleFactoryAction(identifier)
    }
    withContext(Dispatchers.Main) {
        result.success(resultStr)
    }
}
