package go.p2proxy.gojni;

public final class R {
    private R() {}
}
