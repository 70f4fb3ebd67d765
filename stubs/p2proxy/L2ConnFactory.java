/*
 * Stand-in for the gomobile-bound p2proxy library: what the node calls when it dials a
 * /ble/<address>/l2cap/<psm> address; the app joins conn to its Bluetooth socket.
 */
package p2proxy;

public interface L2ConnFactory {
    void dial(String multiaddr, L2Conn conn) throws Exception;
}
