/*
 * Wraps the call's integer eventType in an Event for P2proxy.onChange and always replies success
 * with an empty string, logging any exception instead.
 */
package cn.bralavo.yolescale.p2proxy

import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import p2proxy.Event
import p2proxy.P2proxy

fun handleOnChange(call: MethodCall, result: MethodChannel.Result) {
    try {
        val eventType = call.argument<Int>("eventType")
        // A missing eventType skips P2proxy but still reports success.
        if (eventType != null) {
            val event = Event().apply { type = eventType.toLong() }
            P2proxy.onChange(event)
        }
        result.success("")
    } catch (err: Exception) {
        Log.e("P2PServiceManager", "onChange err, err: $err")
        result.success("")
    }
}
