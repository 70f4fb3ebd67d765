/*
 * Runs `libP2pBleFactoryAction` off the main thread, then answers Flutter on the main dispatcher
 * with the peer id and `enable` set to true.
 */
package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun replyWithPeerId(identifier: String, result: MethodChannel.Result) {
    var peerId = withContext(Dispatchers.IO) {
        libP2pBleFactoryAction(identifier)
    }
    if (peerId.isEmpty()) {
        peerId = ""
    }
    withContext(Dispatchers.Main) {
        result.success(
            mapOf(
                "peerId" to peerId,
                "enable" to true
            )
        )
    }
    }
