/*
 * Lists network, app-visibility, device-lock and Bluetooth events, each carrying a numeric code
 * from 1 to 11 in declaration order.
 */
package cn.bralavo.yolescale.p2proxy;

public enum EventType {
    ON_NET_ONLINE(1),
    ON_NET_SWITCH(2),
    ON_NET_OFFLINE(3),
    ON_FRONT(4),
    ON_BACK(5),
    ON_DEVICE_LOCK_THEN_UNLOCK(6),
    ON_NOTIFY_NET(7),
    ON_NET_DISABLE(8),
    ON_NET_ENABLE(9),
    ON_BLE_CONNECT(10),
    OFF_BLE_DISCONNECT(11);

    public final long code;

    private EventType(long code) {
        this.code = code;
    }
}
