/*
 * Registers a newly connected Bluetooth L2CAP socket with P2proxy as the transport for a known
 * peer. The socket becomes P2proxy's L2 connection factory and a BLE-connect event is raised. The
 * peer's address list is then replaced with one L2CAP multiaddress. The manager's identifier is
 * copied into P2pStateHolder before the waiting deferred receives the peer id.
 */
package cn.bralavo.yolescale.p2proxy

import android.bluetooth.BluetoothSocket
import android.util.Log

import cn.bralavo.yolescale.ble.BleServiceData
import cn.bralavo.yolescale.ble.L2CAPConnFactory
import cn.bralavo.yolescale.ble.L2CapBlueToothManager
import cn.bralavo.yolescale.p2pnetwork.P2pStateHolder

import kotlinx.coroutines.CompletableDeferred

import org.json.JSONArray

import p2proxy.Event
import p2proxy.P2proxy
import p2proxy.PeerAddrInfo

    /**
     * Completes peerIdResult with the peer id on success, or with an empty string if any step
     * throws, so callers must treat "" as failure.
     */
    fun bleSocketSetupAction(
        socket: BluetoothSocket,
        data: BleServiceData,
        peerIdResult: CompletableDeferred<String>
    ) {
        try{
            P2proxy.setL2ConnFactory(L2CAPConnFactory(socket))
            // Built from the device address and PSM, e.g. PSM 129 gives /ble/<address>/l2cap/129.
            val addr = "/ble/${data.device.device.address}/l2cap/${data.psmChannel}"
            val addrs = ArrayList<String>().apply {add(addr)}
            // Cleared first so earlier addresses for this peer do not stay beside the new one.
            P2proxy.clearMultiaddrs(data.peerId)
            P2proxy.onChange(Event().apply { type = EventType.ON_BLE_CONNECT.code })
            val multiAddrsJSON = JSONArray(addrs).toString()
            val peerAddrInfo = PeerAddrInfo().apply {
                this.multiAddrsJSON = multiAddrsJSON
            }
            P2proxy.addMultiaddrs(data.peerId, peerAddrInfo, false)
            P2pStateHolder._savedIdentifier.set(L2CapBlueToothManager.identifier)
            peerIdResult.complete(data.peerId)
        }catch (e: Exception) {
            Log.e("P2PServiceManager", "Error in Bluetooth connection: ${e.message}")
            peerIdResult.complete("")
        }

    }
