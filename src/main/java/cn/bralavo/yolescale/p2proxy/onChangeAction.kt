/*
 * Forwards an event type and the current network type to P2proxy, logging any exception instead of
 * propagating it, then logs the event.
 */
package cn.bralavo.yolescale.p2proxy

import android.util.Log

import p2proxy.Event
import p2proxy.P2proxy

    fun onChangeAction(eventType:EventType,curNetType:Long ){
        try {
            P2proxy.onChange(Event().apply
            {
                type = eventType.code
                netType = curNetType
            })
        } catch (e: Exception) {
            Log.e("P2PServiceManager", "onChange err, err: ${e}")
        }
        Log.e("P2PServiceManager", "onChange, event: $eventType")

    }
