package cn.bralavo.yolescale

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import java.net.InetAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** Plays Flutter: starts the launcher activity as Android does and talks over the app's channel. */
class FlutterSide {
    val activity: MainActivity
    val dart: DartExecutor

    init {
        // mDNS runs on the Wi-Fi address: keep it on this machine's loopback.
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(wifi).setConnectionInfo(info)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = activity.flutterEngine.dartExecutor
    }

    fun call(method: String, arguments: Any? = null, timeoutMs: Long = 20_000, channel: String = MainActivity.CHANNEL): DartExecutor.Reply {
        val reply = dart.deliver(channel, method, arguments)
        waitFor(timeoutMs) { reply.done.count == 0L }
        return reply
    }

    /** The arguments of every call Android sent to Dart under this method name, oldest first. */
    fun sent(method: String): List<Any?> =
        dart.sent.filter { it.channel == MainActivity.CHANNEL && it.call.method == method }.map { it.call.arguments }

    companion object {
        fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }
    }
}
