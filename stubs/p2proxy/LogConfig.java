/* Stand-in for the gomobile-bound p2proxy library: where and how the node logs. */
package p2proxy;

public final class LogConfig {
    public String hostname = "";
    public String logPath = "";
    public String level = "";
}
