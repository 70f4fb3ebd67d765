/*
 * Stand-in for the gomobile-bound p2proxy library: the node's end of one BLE L2CAP connection.
 * Android reads what the node sends (read) and writes what arrived from Bluetooth (write).
 */
package p2proxy;

public interface L2Conn {
    /** Blocks until the node sends bytes; the count, or -1 once the connection is closed. */
    long read(byte[] buffer) throws Exception;

    /** Hands bytes that arrived from Bluetooth to the node; the count taken. */
    long write(byte[] data) throws Exception;
}
