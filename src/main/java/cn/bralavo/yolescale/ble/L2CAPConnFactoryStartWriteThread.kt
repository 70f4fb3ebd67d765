/*
 * Copies data from the Bluetooth socket's input stream to the L2Conn in chunks of up to 1024
 * bytes. It stops on disconnect, end of stream, or a logged error.
 */
package cn.bralavo.yolescale.ble

import android.bluetooth.BluetoothSocket
import com.elvishew.xlog.XLog
import kotlinx.coroutines.CoroutineScope
import p2proxy.L2Conn

/**
 * 启动从 Android 写数据到 Go 的线程
 */
suspend fun CoroutineScope.startWriteThread(
    socket: BluetoothSocket, conn: L2Conn
) {
    try {
        val inputStream = socket.inputStream ?: return
        val buffer = ByteArray(1024)
        while (socket.isConnected) {
            val read = inputStream.read(buffer)
            if (read <= 0) break

            // The copy holds only the bytes just read, so conn.write never gets stale data from
            // the tail of the buffer.
            val readBytes = buffer.copyOfRange(0, read)
            L2CAPConnFactory.debugDump(read, buffer)

            conn.write(readBytes)

        }
    } catch (e: Exception) {
        XLog.tag("L2cap").d("error startWriteThread $e")
    }
}
