/*
 * Hosts the Flutter engine and links native code to it. configureFlutterEngine creates the app's
 * method channel, adds NativeToolsPlugin and gives FlutterThreadSwitcher this activity. A full
 * grant for request code 1100 runs the callback BleServiceData stored.
 */
package cn.bralavo.yolescale

import android.content.pm.PackageManager
import cn.bralavo.yolescale.ble.BleServiceData
import cn.bralavo.yolescale.nativeplugins.native_tools.NativeToolsPlugin
import cn.bralavo.yolescale.p2pnetwork.FlutterThreadSwitcher
import cn.bralavo.yolescale.utils.MethodChannelManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Stored on MethodChannelManager, whose handler receives every call made on this channel.
        MethodChannelManager.channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).apply {
            setMethodCallHandler(MethodChannelManager.handler)
        }
        flutterEngine.plugins.add(NativeToolsPlugin())
        // Held weakly so the switcher does not keep a destroyed activity alive.
        FlutterThreadSwitcher.weakActivity = WeakReference(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The BLE scan waits for every permission it asked for with code 1100.
        if (requestCode == 1100 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            BleServiceData.pendingPermissionCallback?.invoke()
            // Cleared after running so one grant fires the stored callback at most once.
            BleServiceData.pendingPermissionCallback = null
        }
    }

    companion object {
        const val CHANNEL = "cn.bralavo.yolescale/channel"
    }
}
