/* Stand-in for the gomobile-bound p2proxy library: addresses of one peer. */
package p2proxy;

public final class PeerAddrInfo {
    /** JSON array of multiaddrs, e.g. ["/ip4/127.0.0.1/tcp/4001"]. */
    public String multiAddrsJSON = "";
}
