/*
 * Shares one Wi-Fi multicast lock among callers by counting them. The first acquire creates and
 * takes the platform lock, and later calls only raise refCount. Each release lowers the count, and
 * the call that brings it to zero frees the platform lock. Both methods hold a ReentrantLock, so
 * each count change and its lock work happen together.
 */
package cn.bralavo.yolescale.p2pnetwork

import android.content.Context
import android.net.wifi.WifiManager
import cn.bralavo.yolescale.YoLeApp
import com.elvishew.xlog.XLog
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object MulticastLockManager {
    val appContext = YoLeApp.appContext
    private var multicastLock: WifiManager.MulticastLock? = null
    private val refCount = AtomicInteger(0)
    private val lock = ReentrantLock()

    fun acquire() {
        lock.withLock {
            if (refCount.getAndIncrement() == 0) {
                try {
                    val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    multicastLock = wifiManager.createMulticastLock("mDNSMulticastLock").apply {
                        setReferenceCounted(true)
                        acquire()
                        XLog.d("mDNSMulticastLock", "Multicast lock acquired")
                    }
                } catch (e: Exception) {
                    XLog.e("mDNSMulticastLock", "Failed to acquire multicast lock", e)
                    // Undoes the increment so that the next acquire tries again to create the
                    // lock.
                    refCount.decrementAndGet()
                }
            }
        }
    }

    fun release() {
        lock.withLock {
            // A release with no matching acquire leaves the count at zero instead of making it
            // negative.
            if (refCount.get() > 0 && refCount.decrementAndGet() == 0) {
                try {
                    multicastLock?.let {
                        it.release()
                        XLog.d("mDNSMulticastLock", "Multicast lock released")
                    }
                    multicastLock = null
                } catch (e: Exception) {
                    XLog.e("mDNSMulticastLock", "Error releasing multicast lock", e)
                }
            }
        }
    }
}
