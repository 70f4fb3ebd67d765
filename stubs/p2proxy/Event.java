/* Stand-in for the gomobile-bound p2proxy library: a device or network event for the node. */
package p2proxy;

public final class Event {
    /** cn.bralavo.yolescale.p2proxy.EventType codes (1..11). */
    public long type;
    /** cn.bralavo.yolescale.network.NetType codes; -1 for none. */
    public long netType;
}
