/* Stand-in for the gomobile-bound p2proxy library: arguments of a speed test to a peer. */
package p2proxy;

public final class SpeedtestArgs {
    public String peerId = "";
    public long type;
    /** Bytes to move in all. */
    public long totalSize;
    /** Bytes per write. */
    public long chunkSize;
    /** Milliseconds. */
    public long timeout;
    /** Multiaddr to use instead of the peer's known ones; "" for those. */
    public String remoteAddr = "";
}
