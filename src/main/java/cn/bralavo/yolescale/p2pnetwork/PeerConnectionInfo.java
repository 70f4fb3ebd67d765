/*
 * Declares an empty final class with no fields or methods.
 */
package cn.bralavo.yolescale.p2pnetwork;

public final class PeerConnectionInfo {
}
