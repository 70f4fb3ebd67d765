/* Stand-in for the gomobile-bound p2proxy library: the node's notices to the app. */
package p2proxy;

public interface Libp2pCallback {
    void onPeerConnected(String peerId);

    void onPeerDisconnected(String peerId);

    /** The node lost its last network. */
    void onNetworkLost();

    /** The node has a network again. */
    void onNetworkRecovered();
}
