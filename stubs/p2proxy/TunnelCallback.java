/* Stand-in for the gomobile-bound p2proxy library: the node reports its local tunnel's state. */
package p2proxy;

public interface TunnelCallback {
    void onTunnelUpdate(String type, String addr);
}
