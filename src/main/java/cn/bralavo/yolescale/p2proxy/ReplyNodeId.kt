/*
 * Passes a node id straight back to Flutter as the result.
 */
package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodChannel

suspend fun replyNodeId(res: MethodChannel.Result, nodeId: String) {
    res.success(nodeId)
    }
