/* Stand-in for the gomobile-bound p2proxy library: receives the outcome of each event the node handled. */
package p2proxy;

public interface YoleHandler {
    /** err is "" when the event was handled. */
    void onEventHandled(long eventType, String err);
}
