/*
 * Names three network states, each with a numeric code; NONE is -1.
 */
package cn.bralavo.yolescale.network;

public enum NetType {
    NONE(-1),
    WIFI(1),
    CELLULAR(2);

    public final long code;

    NetType(long code) {
        this.code = code;
    }
}
