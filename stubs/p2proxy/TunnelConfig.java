/* Stand-in for the gomobile-bound p2proxy library: the local tunnel the node serves media on. */
package p2proxy;

public final class TunnelConfig {
    /** "unix" or "tcp". */
    public String network = "";
    public String addr = "";
    /** Seconds. */
    public long dialTimeout;
}
