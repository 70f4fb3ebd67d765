/* Stand-in for the gomobile-bound p2proxy library (the Go libp2p node): the node's configuration. */
package p2proxy;

public final class Libp2pConfig {
    /** JSON array of listen multiaddrs. */
    public String addrsJSON = "";
    public String privateKey = "";
    /** JSON array of DNS server addresses. */
    public String dnsServersJSON = "";
    public String yoleServer = "";
    /** File the peerstore is persisted to. */
    public String peerstorePath = "";
    /** File that holds the priority settings. */
    public String priorityCfgPath = "";
}
