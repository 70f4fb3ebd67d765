/*
 * Triggers a hole punch toward the first peer P2proxy reports and answers Flutter over the method
 * channel, with an error only when there are no peers.
 */
package cn.bralavo.yolescale.p2proxy

import android.util.Log

import com.alibaba.fastjson.JSON

import io.flutter.plugin.common.MethodChannel

import p2proxy.P2proxy

fun holepunchAction(  result: MethodChannel.Result,){
        var holepunchAddrStr ="";
        // A parse or lookup failure becomes an empty list, so it is reported as "peer is empty".
        val peers = try {
            JSON.parseArray(P2proxy.getPeers())!!;
        } catch (e: Exception) {
            Log.e("P2PServiceManager", "getPeers err: ${e}");
            listOf<String>()
        }
        if(peers.isEmpty()){
            result.error("holepunch","peer is empty",holepunchAddrStr);
            return
        }else{
            // Only the first listed peer is tried.
            val peer = peers[0] as String;
            try {
                P2proxy.holepunch(peer);
            } catch (e: Exception) {
                Log.e("P2PServiceManager", "holepunch err: ${e}");
            }
        }
        // Reached even when holepunch threw, since that exception is only logged.
        result.success(holepunchAddrStr)
}
