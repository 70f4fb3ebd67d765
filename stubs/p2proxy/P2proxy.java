/*
 * Stand-in for the gomobile-bound p2proxy library (the Go libp2p node). SKELETON: to be filled.
 */
package p2proxy;

public abstract class P2proxy {
    private P2proxy() {}

    public static void initLibp2p(Libp2pConfig cfg, Libp2pCallback callback, TunnelConfig tunnel,
            TunnelCallback tunnelCallback, FinderCallback finder, LogConfig log, YoleHandler handler) throws Exception {
        throw new UnsupportedOperationException();
    }

    public static String generatePrivateKey() { throw new UnsupportedOperationException(); }

    public static String id() throws Exception { throw new UnsupportedOperationException(); }

    public static void addMultiaddrs(String peerId, PeerAddrInfo info, boolean connect) throws Exception { throw new UnsupportedOperationException(); }

    public static void clearMultiaddrs(String peerId) throws Exception { throw new UnsupportedOperationException(); }

    public static void connectAllAddrs(String peerId, long timeoutSeconds) throws Exception { throw new UnsupportedOperationException(); }

    public static void closePeer(String peerId) throws Exception { throw new UnsupportedOperationException(); }

    public static String getPeers() throws Exception { throw new UnsupportedOperationException(); }

    public static String getPeerStatus(String peerId) throws Exception { throw new UnsupportedOperationException(); }

    public static String getPeerStatusLite(String peerId) throws Exception { throw new UnsupportedOperationException(); }

    public static void holepunch(String peerId) throws Exception { throw new UnsupportedOperationException(); }

    public static void onChange(Event event) throws Exception { throw new UnsupportedOperationException(); }

    public static void onChange(long eventType, String peerId, long netType, YoleHandler handler) throws Exception { throw new UnsupportedOperationException(); }

    public static void setL2ConnFactory(L2ConnFactory factory) { throw new UnsupportedOperationException(); }

    public static String speedtest(SpeedtestArgs args) throws Exception { throw new UnsupportedOperationException(); }

    public static void abortSpeedtest(SpeedtestArgs args) throws Exception { throw new UnsupportedOperationException(); }
}
