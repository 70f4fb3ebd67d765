package cn.bralavo.yolescale

import cn.bralavo.yolescale.ble.BleServiceData
import cn.bralavo.yolescale.utils.MethodChannelManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import p2proxy.P2proxy

/**
 * The start command (README): boots the app as Android does (YoLeApp.onCreate, then the launcher
 * activity) and prints what came up. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val flutter = FlutterSide()
        val files = BleServiceData.getDataDirectory(YoLeApp.instance).listFiles().orEmpty().map { "${it.name} (${it.length()} bytes)" }
        println("application:   ${YoLeApp.instance.javaClass.name}")
        println("activity:      ${flutter.activity.javaClass.name}")
        println("channel:       ${MainActivity.CHANNEL}")
        println("handlers:      ${MethodChannelManager.methodHandlers.size} (${MethodChannelManager.methodHandlers.keys.sorted().joinToString()})")
        println("plugins:       ${flutter.activity.flutterEngine.plugins.added.map { it.javaClass.simpleName }}")
        println("files written: ${files.sorted().joinToString()}")
        println("peer id:       ${flutter.call("method_register_peer").value} (node: ${P2proxy.id()})")
    }
}
