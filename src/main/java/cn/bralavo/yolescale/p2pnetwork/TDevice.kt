package cn.bralavo.yolescale.p2pnetwork

import android.os.Handler
import android.os.Looper

object TDevice {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
