package cn.bralavo.yolescale.ble

import android.bluetooth.BluetoothSocket
import com.elvishew.xlog.XLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import p2proxy.L2Conn
import p2proxy.L2ConnFactory

/** Joins each L2CAP connection that libp2p dials to the one connected Bluetooth socket. */
class L2CAPConnFactory(private val socket: BluetoothSocket) : L2ConnFactory {

    override fun dial(multiaddr: String, conn: L2Conn) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { startReadThread(socket, conn) }
        scope.launch { startWriteThread(socket, conn) }
    }

    companion object {
        /** Logs the first count bytes of buffer as hex. */
        fun debugDump(count: Int, buffer: ByteArray) {
            val hex = L2CAPConnFactoryFunction(0, buffer)
            XLog.tag("L2cap").d((0 until count).joinToString(" ") { hex.invoke(it) as String })
        }
    }
}
