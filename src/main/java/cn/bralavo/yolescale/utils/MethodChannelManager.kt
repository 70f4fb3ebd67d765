package cn.bralavo.yolescale.utils

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The app's one channel to Flutter. Handlers are looked up by method name; a name with no handler
 * answers notImplemented.
 */
object MethodChannelManager {
    var channel: MethodChannel? = null

    val methodHandlers = mutableMapOf<String, (MethodCall, MethodChannel.Result) -> Unit>()

    val handler = MethodChannel.MethodCallHandler { call, result ->
        methodHandlers[call.method]?.invoke(call, result) ?: result.notImplemented()
    }
}
