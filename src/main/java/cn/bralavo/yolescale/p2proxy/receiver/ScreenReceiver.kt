/*
 * Turns screen-off and user-present broadcasts into one event, so P2PServiceManager hears of an
 * unlock only after this same receiver instance saw the screen go off. The flag joining the two
 * broadcasts lives in the instance.
 */
package cn.bralavo.yolescale.p2proxy.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import cn.bralavo.yolescale.network.NetType
import cn.bralavo.yolescale.p2proxy.EventType
import cn.bralavo.yolescale.p2proxy.P2PServiceManager

import com.elvishew.xlog.XLog

class ScreenReceiver: BroadcastReceiver() {
    @JvmField
    val TAG = "ScreenReceiver"
    @JvmField
    var wasScreenLocked = false

    override fun onReceive(context: Context?, intent: Intent) {
        when (intent.action!!) {
            Intent.ACTION_SCREEN_OFF -> {
                XLog.tag(TAG).d("设备锁屏")
                wasScreenLocked = true
            }
            Intent.ACTION_USER_PRESENT -> {
                // A USER_PRESENT with no SCREEN_OFF before it, or a second one in a row, does
                // nothing.
                if (wasScreenLocked) {
                    XLog.tag(TAG).d("设备解锁")
                    wasScreenLocked = false
                    P2PServiceManager.onChange(EventType.ON_DEVICE_LOCK_THEN_UNLOCK, NetType.NONE.code)
                }
            }
        }
    }
}
