/*
 * Starts a BLE peer connection attempt and suspends until it yields a peer id. Any earlier attempt
 * is cancelled and its resources closed. A callback is then installed that runs
 * bleSocketSetupAction and completes a shared deferred. Scanning starts at once when permissions
 * are held, otherwise after a permission request. The result is the peer id, "onDenied" when no
 * identifier or activity exists, or an empty string on failure or timeout.
 */
package cn.bralavo.yolescale.p2proxy

import android.app.Activity
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import cn.bralavo.yolescale.ble.BleServiceData
import cn.bralavo.yolescale.ble.L2CapBlueToothManager
import cn.bralavo.yolescale.p2pnetwork.FlutterThreadSwitcher

import com.elvishew.xlog.XLog

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

import org.slf4j.helpers.Util

// Bluetooth permissions needed for scanning and connecting on this Android version
private fun blePermissions(): Array<String> {
        val permissions = ArrayList<String>()
        // Android 12 (API 31) and later use the split scan and connect permissions, older versions
        // the legacy pair; fine location is added in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add("android.permission.BLUETOOTH_SCAN")
            permissions.add("android.permission.BLUETOOTH_CONNECT")
        } else {
            permissions.add("android.permission.BLUETOOTH")
            permissions.add("android.permission.BLUETOOTH_ADMIN")
        }
        permissions.add("android.permission.ACCESS_FINE_LOCATION")
        return permissions.toTypedArray()
    }

suspend fun libP2pBleFactoryAction(identifier: String?): String {
        val deferred = CompletableDeferred<String>()
        if (identifier == null) {
            Log.w("P2PServiceManager", "Identifier is null")
            return "onDenied"
        } else {
            // The session id is bumped and any prior connection job cancelled under sessionLock,
            // before resources are closed and the new identifier is set.
            synchronized(L2CapBlueToothManager.sessionLock) {
                L2CapBlueToothManager.connectionSessionId++
                L2CapBlueToothManager.connectionJob?.cancel()
                L2CapBlueToothManager.connectionJob = null
            }
            L2CapBlueToothManager.closeBluetoothResources( false)
            L2CapBlueToothManager.identifier = identifier
            // The socket is cast to BluetoothSocket inside the lambda, so another type throws
            // there, outside bleSocketSetupAction's try.
            L2CapBlueToothManager.connectBleP2p = { socket, data -> bleSocketSetupAction(socket as BluetoothSocket, data, deferred) }
            val activity = FlutterThreadSwitcher.weakActivity?.get() as Activity?
            if (activity != null) {
                val permissions = blePermissions()
                if (permissions.all { BleServiceData.checkSelfPermission(Util.getAppContext(), it) == PackageManager.PERMISSION_GRANTED }) {
                    L2CapBlueToothManager.startBleScan()
                } else {
                    val callback = { L2CapBlueToothManager.startBleScan() }
                    val requested = blePermissions()
                    if (requested.any { BleServiceData.checkSelfPermission(Util.getAppContext(), it) != PackageManager.PERMISSION_GRANTED }) {
                        BleServiceData.pendingPermissionCallback = callback
                        // The scan callback is parked in pendingPermissionCallback and the
                        // permissions are requested with code 1100, so scanning does not start
                        // here.
                        BleServiceData.requestPermissions(activity, requested, 1100)
                    } else {
                        callback()
                    }
                }
            } else {
                XLog.e("L2CapBlueToothManager", "Activity is null, cannot request permissions")
                Log.e("P2PServiceManager", "用户拒绝了权限")
                deferred.complete("onDenied")
            }
            try{// Wait at most 30 seconds for the connection to deliver the peer id
                // withTimeoutOrNull yields null after 30000 ms, which maps to an empty string.
                return withTimeoutOrNull ( 30000){
                    deferred.await()
                }?:""
            }catch (e: Exception) {
                Log.e("P2PServiceManager", "Timeout or error in libP2pBleFactory: ${e.message}")
                return ""
            }
        }
    }
