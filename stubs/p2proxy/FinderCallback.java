/* Stand-in for the gomobile-bound p2proxy library: asks the app to find a peer's addresses (mDNS). */
package p2proxy;

public interface FinderCallback {
    /** peerIds is a JSON array of peer ids; returns a JSON object. */
    String findPeer(String peerIds, long swarmEnabled);
}
