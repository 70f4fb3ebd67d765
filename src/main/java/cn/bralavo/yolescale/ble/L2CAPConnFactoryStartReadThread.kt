/*
 * Copies data from the L2Conn to the Bluetooth socket's output stream in chunks of up to 1024
 * bytes. It stops when the socket disconnects, a read returns zero or less, or an error is logged.
 */
package cn.bralavo.yolescale.ble

import android.bluetooth.BluetoothSocket
import com.elvishew.xlog.XLog
import kotlinx.coroutines.CoroutineScope
import p2proxy.L2Conn

/**
 * 启动从 Go 读取数据到 Android 的线程
 */
suspend fun CoroutineScope.startReadThread(
    socket: BluetoothSocket, conn: L2Conn
) {
    try {
        val outputStream = socket.outputStream ?: return
        val buffer = ByteArray(1024)
        while (socket.isConnected) {
            val read = conn.read(buffer)
            if (read <= 0) break
            outputStream.write(buffer, 0, read.toInt())
        }
    } catch (e: Exception) {
        XLog.tag("L2cap").d("error startReadThread $e")
    }
}
