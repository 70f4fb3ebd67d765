package cn.bralavo.yolescale.ble

import android.app.Activity
import android.bluetooth.le.ScanResult
import android.content.Context
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.math.BigInteger

/**
 * A device found by the BLE scan. Its service data is the part under the UUID starting 30636c79
 * followed by the part under 31636c79, 42 bytes at least:
 * bytes 0..7 the pairing code (ASCII), bytes 8..9 the L2CAP PSM (big-endian), bytes 10..41 the
 * peer's Ed25519 public key, whose libp2p peer id is peerId.
 */
class BleServiceData(
    val device: ScanResult,
    val authCode: String,
    val psmChannel: Int,
    val peerId: String
) {
    companion object {
        /** Runs once the permissions asked for with request code 1100 are granted. */
        var pendingPermissionCallback: (() -> Unit)? = null

        /** The app's private folder for the libp2p socket, config and log files. */
        fun getDataDirectory(context: Context): File = context.getDir("flutter", Context.MODE_PRIVATE)

        fun checkSelfPermission(context: Context, permission: String): Int =
            ContextCompat.checkSelfPermission(context, permission)

        fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
            ActivityCompat.requestPermissions(activity, permissions, requestCode)

        fun parse(serviceData: ByteArray, scanResult: ScanResult): BleServiceData {
            val authCode = String(serviceData, 0, 8, Charsets.US_ASCII)
            val psm = (serviceData[8].toInt() and 0xff shl 8) or (serviceData[9].toInt() and 0xff)
            // identity multihash (0x00, 36 bytes) of the protobuf-encoded Ed25519 key (type 1, 32 bytes)
            val multihash = byteArrayOf(0x00, 0x24, 0x08, 0x01, 0x12, 0x20) + serviceData.copyOfRange(10, 42)
            return BleServiceData(scanResult, authCode, psm, base58(multihash))
        }

        private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

        private fun base58(bytes: ByteArray): String {
            var n = BigInteger(1, bytes)
            val out = StringBuilder()
            while (n.signum() > 0) {
                val (q, r) = n.divideAndRemainder(BigInteger.valueOf(58))
                out.append(ALPHABET[r.toInt()])
                n = q
            }
            bytes.takeWhile { it.toInt() == 0 }.forEach { _ -> out.append('1') }
            return out.reverse().toString()
        }
    }
}
