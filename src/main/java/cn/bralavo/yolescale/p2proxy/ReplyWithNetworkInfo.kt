/*
 * Hands a network-info response map back to Flutter as a successful method-channel result.
 */
package cn.bralavo.yolescale.p2proxy

import io.flutter.plugin.common.MethodChannel

fun replyWithNetworkInfo(result: MethodChannel.Result,response: Map<Any?, Any?>) {

    result.success(response);

}
