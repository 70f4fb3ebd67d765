/*
 * Asks P2proxy to close one peer, logging any exception it throws instead of rethrowing.
 */
package cn.bralavo.yolescale.p2proxy

import android.util.Log

import p2proxy.P2proxy

fun closePeerAction(peerId:String){
    try {
        P2proxy.closePeer(peerId)
    } catch (e: Exception) {
        Log.e("P2PServiceManager", "closePeer err ${e}")
    }
    Log.d("P2PServiceManager", "closePeer success ${peerId}")
}
