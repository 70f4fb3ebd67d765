/*
 * Stand-in for the gomobile-bound p2proxy library (the Go libp2p node). A small in-memory node:
 * an Ed25519 identity with a libp2p peer id, a peerstore persisted as JSON, plain TCP sockets or
 * app-provided BLE L2CAP links as peer connections, network events and TCP speed tests.
 */
package p2proxy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.security.interfaces.EdECPrivateKey;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An in-process imitation of the node: initLibp2p resets all state under LOCK, loads the JSON
 * peerstore and derives the node id from the key, and nearly every other call fails until it has
 * succeeded. Known addresses live in store and are rewritten to the peerstore file on each add or
 * clear; connectAllAddrs dials them in order and keeps the first success, a bare TCP socket or a
 * BLE link the app pumps through a Conn's two in-memory pipes. Connect and disconnect notices go
 * out on one daemon thread, and speed tests write zeros over a fresh TCP socket.
 */
public abstract class P2proxy {
    private P2proxy() {}

    /** libp2p protobuf header of a marshalled Ed25519 private key (32-byte seed + 32-byte public key). */
    private static final byte[] KEY_HEADER = {0x08, 0x01, 0x12, 0x40};
    private static final String B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final int MAX_CHUNK = 1 << 20;

    private static final Object LOCK = new Object();
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(P2proxy::daemon);
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(P2proxy::daemon);

    // Guarded by LOCK.
    private static boolean initialised, online = true;
    private static Libp2pConfig cfg;
    private static Libp2pCallback callback;
    private static FinderCallback finder;
    private static Writer logOut;
    private static String selfId;
    private static final Map<String, List<String>> store = new LinkedHashMap<>();
    private static final Map<String, Conn> conns = new LinkedHashMap<>(); // in connection order
    private static final Map<String, Stats> stats = new LinkedHashMap<>();

    private static volatile L2ConnFactory l2Factory;
    private static final Map<String, Speedtest> speedtests = new ConcurrentHashMap<>();

    /**
     * Of the config only privateKey and peerstorePath are read, handler is never used, and nothing
     * listens on addrsJSON, so unlike a libp2p host, which listens on its listen addresses, this
     * node can only dial out and never accepts a connection.
     */
    public static void initLibp2p(Libp2pConfig cfg, Libp2pCallback callback, TunnelConfig tunnel,
            TunnelCallback tunnelCallback, FinderCallback finder, LogConfig log, YoleHandler handler) throws Exception {
        if (cfg == null) throw new Exception("libp2p config is null");
        synchronized (LOCK) {
            for (Conn c : conns.values()) c.close();
            conns.clear();
            store.clear();
            stats.clear();
            initialised = false;
            online = true;
            P2proxy.cfg = cfg;
            P2proxy.callback = callback;
            P2proxy.finder = finder;
            if (logOut != null) try { logOut.close(); } catch (IOException ignored) { }
            logOut = null;
            try {
                if (log != null && !log.logPath.isEmpty()) logOut = new FileWriter(log.logPath, true);
                log("INFO", "initLibp2p");
                loadPeerstore();
                selfId = peerIdOf(cfg.privateKey);
            } catch (Exception e) {
                log("ERROR", "initLibp2p: " + e.getMessage());
                throw e;
            }
            initialised = true;
            log("INFO", "node id " + selfId + ", " + store.size() + " known peers");
        }
        if (tunnelCallback != null && tunnel != null) {
            EVENTS.execute(() -> tunnelCallback.onTunnelUpdate(tunnel.network, tunnel.addr));
        }
    }

    /** Base64 of the libp2p-marshalled Ed25519 private key, the form the Go node uses. */
    public static String generatePrivateKey() {
        try {
            KeyPair kp = KeyPairGenerator.getInstance("Ed25519", "SunEC").generateKeyPair();
            byte[] seed = ((EdECPrivateKey) kp.getPrivate()).getBytes().orElseThrow();
            return Base64.getEncoder().encodeToString(concat(KEY_HEADER, concat(seed, rawPublicKey(kp))));
        } catch (Exception e) {
            throw new IllegalStateException("Ed25519 unavailable", e);
        }
    }

    public static String id() throws Exception {
        synchronized (LOCK) {
            requireInit();
            return selfId;
        }
    }

    public static void addMultiaddrs(String peerId, PeerAddrInfo info, boolean connect) throws Exception {
        if (peerId == null || peerId.isEmpty()) throw new Exception("empty peer id");
        String text = info == null || info.multiAddrsJSON == null ? "" : info.multiAddrsJSON;
        JSONArray arr = text.isBlank() ? new JSONArray() : JSON.parseArray(text);
        synchronized (LOCK) {
            requireInit();
            log("INFO", "addMultiaddrs " + peerId + " " + arr + " connect=" + connect);
            List<String> addrs = store.computeIfAbsent(peerId, k -> new ArrayList<>());
            for (Object a : arr) {
                if (a != null && !addrs.contains(a.toString())) addrs.add(a.toString());
            }
            savePeerstore();
        }
        if (connect) connectAllAddrs(peerId, 6);
    }

    public static void clearMultiaddrs(String peerId) throws Exception {
        synchronized (LOCK) {
            requireInit();
            log("INFO", "clearMultiaddrs " + peerId);
            store.remove(peerId);
            savePeerstore();
        }
    }

    public static void connectAllAddrs(String peerId, long timeoutSeconds) throws Exception {
        FinderCallback f;
        synchronized (LOCK) {
            requireInit();
            log("INFO", "connectAllAddrs " + peerId);
            if (conns.containsKey(peerId)) return;
            f = store.getOrDefault(peerId, List.of()).isEmpty() ? finder : null;
        }
        if (f != null) {
            try {
                f.findPeer(JSON.toJSONString(List.of(peerId)), 0);
            } catch (Exception e) {
                log("WARN", "findPeer " + peerId + ": " + e);
            }
        }
        List<String> addrs;
        synchronized (LOCK) { addrs = new ArrayList<>(store.getOrDefault(peerId, List.of())); }
        int timeoutMs = (int) TimeUnit.SECONDS.toMillis(timeoutSeconds > 0 ? timeoutSeconds : 6);
        for (String addr : addrs) {
            Conn c = dial(peerId, addr, timeoutMs);
            if (c == null) continue;
            Libp2pCallback cb;
            boolean won;
            synchronized (LOCK) {
                won = !conns.containsKey(peerId); // else a concurrent dial won; keep that one
                if (won) conns.put(peerId, c);
                cb = callback;
                log("INFO", "connected " + peerId + " via " + addr + " rtt=" + c.rtt + "ms");
            }
            if (!won) c.close();
            else if (cb != null) EVENTS.execute(() -> cb.onPeerConnected(peerId));
            return;
        }
        log("WARN", "failed to dial " + peerId);
        throw new Exception("failed to dial " + peerId);
    }

    public static void closePeer(String peerId) throws Exception {
        Conn c;
        Libp2pCallback cb;
        synchronized (LOCK) {
            requireInit();
            log("INFO", "closePeer " + peerId);
            c = conns.remove(peerId);
            cb = callback;
        }
        if (c == null) return;
        c.close();
        if (cb != null) EVENTS.execute(() -> cb.onPeerDisconnected(peerId));
    }

    public static String getPeers() throws Exception {
        synchronized (LOCK) {
            requireInit();
            return JSON.toJSONString(new ArrayList<>(conns.keySet()));
        }
    }

    public static String getPeerStatus(String peerId) throws Exception {
        synchronized (LOCK) {
            JSONObject o = statusJson(peerId);
            Conn c = conns.get(peerId);
            Stats st = stats.get(peerId);
            o.put("addrs", store.getOrDefault(peerId, List.of()));
            o.put("connectedAddr", c == null ? "" : c.addr);
            o.put("bytesSent", st == null ? 0 : st.sent.get());
            o.put("bytesReceived", st == null ? 0 : st.received.get());
            o.put("transport", c == null ? "" : c.socket != null ? "tcp" : "ble");
            return o.toJSONString();
        }
    }

    public static String getPeerStatusLite(String peerId) throws Exception {
        synchronized (LOCK) {
            return statusJson(peerId).toJSONString();
        }
    }

    public static void holepunch(String peerId) throws Exception {
        synchronized (LOCK) {
            requireInit();
            log("INFO", "holepunch " + peerId);
            if (!store.containsKey(peerId)) throw new Exception("unknown peer");
        }
        closePeer(peerId);
        try {
            connectAllAddrs(peerId, 6);
            log("INFO", "holepunch " + peerId + " succeeded");
        } catch (Exception e) {
            log("WARN", "holepunch " + peerId + " failed: " + e.getMessage());
            throw e;
        }
    }

    public static void onChange(Event event) throws Exception {
        if (event == null) throw new Exception("event is null");
        Libp2pCallback cb;
        boolean lost = false, recovered = false;
        List<String> toClose = List.of();
        synchronized (LOCK) {
            requireInit();
            log("INFO", "onChange type=" + event.type + " netType=" + event.netType);
            cb = callback;
            if (event.type == 3 && online) {
                online = false;
                lost = true;
            } else if ((event.type == 1 || event.type == 7) && event.netType != -1 && !online) {
                online = true;
                recovered = true;
            } else if (event.type == 8) {
                toClose = new ArrayList<>(conns.keySet());
            }
        }
        for (String id : toClose) closePeer(id);
        if (cb != null && lost) cb.onNetworkLost();
        if (cb != null && recovered) cb.onNetworkRecovered();
    }

    public static void onChange(long eventType, String peerId, long netType, YoleHandler handler) throws Exception {
        Event e = new Event();
        e.type = eventType;
        e.netType = netType;
        String err = "";
        try {
            onChange(e);
        } catch (Exception ex) {
            err = String.valueOf(ex.getMessage());
        }
        if (handler != null) handler.onEventHandled(eventType, err);
    }

    public static void setL2ConnFactory(L2ConnFactory factory) {
        l2Factory = factory;
        log("INFO", "setL2ConnFactory");
    }

    public static String speedtest(SpeedtestArgs args) throws Exception {
        if (args == null) throw new Exception("speedtest args are null");
        InetSocketAddress target;
        synchronized (LOCK) {
            requireInit();
            log("INFO", "speedtest " + args.peerId + " total=" + args.totalSize + " chunk=" + args.chunkSize);
            String addr = args.remoteAddr;
            if (addr == null || addr.isEmpty()) {
                Conn c = conns.get(args.peerId);
                if (c == null) throw new Exception("peer not connected");
                addr = c.addr;
            }
            target = tcpAddr(addr);
            if (target == null) throw new Exception("speedtest needs a tcp address");
        }
        Speedtest run = new Speedtest();
        if (speedtests.putIfAbsent(args.peerId, run) != null) throw new Exception("speedtest already running");
        Stats st = statsOf(args.peerId);
        long bytes = 0, start = System.nanoTime();
        try (Socket s = new Socket()) {
            run.socket = s;
            s.connect(target, 6000);
            start = System.nanoTime();
            if (args.timeout > 0) {
                // A blocked write cannot look at the clock, so the deadline also closes the socket.
                run.deadline = TIMER.schedule(() -> { run.timedOut = true; run.closeSocket(); },
                        args.timeout, TimeUnit.MILLISECONDS);
            }
            byte[] buf = new byte[(int) (args.chunkSize > 0 ? Math.min(args.chunkSize, MAX_CHUNK) : 64 * 1024)];
            while (bytes < args.totalSize && !run.aborted && !run.timedOut) {
                int n = (int) Math.min(buf.length, args.totalSize - bytes);
                s.getOutputStream().write(buf, 0, n);
                bytes += n;
                st.sent.addAndGet(n);
            }
        } catch (IOException e) {
            // closing the socket is how abort and the deadline stop a blocked connect or write
            if (!run.aborted && !run.timedOut) throw new Exception("speedtest failed: " + e.getMessage(), e);
        } finally {
            if (run.deadline != null) run.deadline.cancel(false);
            speedtests.remove(args.peerId, run);
        }
        long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
        JSONObject o = new JSONObject(true);
        o.put("peerId", args.peerId);
        o.put("type", args.type);
        o.put("bytes", bytes);
        o.put("durationMs", elapsedMs);
        o.put("mbps", elapsedMs == 0 ? 0 : Math.round(bytes * 8 / 1e6 / (elapsedMs / 1000.0) * 100) / 100.0);
        o.put("aborted", run.aborted);
        o.put("timedOut", run.timedOut && !run.aborted && bytes < args.totalSize);
        log("INFO", "speedtest result " + o);
        return o.toJSONString();
    }

    public static void abortSpeedtest(SpeedtestArgs args) throws Exception {
        synchronized (LOCK) {
            requireInit();
            log("INFO", "abortSpeedtest " + (args == null ? "" : args.peerId));
        }
        Speedtest run = args == null ? null : speedtests.get(args.peerId);
        if (run == null) throw new Exception("no speedtest running");
        run.aborted = true;
        run.closeSocket();
    }

    /** Sends data to a connected peer: over its TCP socket, or to Android through L2Conn.read for BLE. */
    public static void sendToPeer(String peerId, byte[] data) throws Exception {
        connOf(peerId).send(data);
    }

    /** Up to max bytes the peer sent (for BLE: what Android gave L2Conn.write); empty on timeout. */
    public static byte[] receiveFromPeer(String peerId, int max, long timeoutMs) throws Exception {
        return connOf(peerId).receive(Math.max(0, max), Math.max(1, timeoutMs));
    }

    // ---- helpers ----

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "p2proxy");
        t.setDaemon(true);
        return t;
    }

    private static void requireInit() throws Exception {
        if (!initialised) throw new Exception("libp2p not initialised");
    }

    private static void log(String level, String msg) {
        synchronized (LOCK) {
            if (logOut == null) return;
            try {
                logOut.write(Instant.now() + " " + level + " " + msg + "\n");
                logOut.flush();
            } catch (IOException ignored) {
                // logging never breaks the node
            }
        }
    }

    /** Caller holds LOCK. */
    private static JSONObject statusJson(String peerId) throws Exception {
        requireInit();
        Conn c = conns.get(peerId);
        JSONObject o = new JSONObject(true);
        o.put("peerId", peerId);
        o.put("status", c != null ? 2 : store.containsKey(peerId) ? 1 : 0);
        o.put("rtt", c == null ? 0 : c.rtt);
        return o;
    }

    private static Stats statsOf(String peerId) {
        synchronized (LOCK) {
            return stats.computeIfAbsent(peerId, k -> new Stats());
        }
    }

    private static Conn connOf(String peerId) throws Exception {
        synchronized (LOCK) {
            requireInit();
            Conn c = conns.get(peerId);
            if (c == null) throw new Exception("peer not connected");
            return c;
        }
    }

    /** Caller holds LOCK. An unreadable file is logged and the store starts empty. */
    private static void loadPeerstore() {
        if (cfg.peerstorePath.isEmpty()) return;
        try {
            Path p = Path.of(cfg.peerstorePath);
            String text = Files.exists(p) ? Files.readString(p) : "";
            if (text.isBlank()) return;
            for (Map.Entry<String, Object> e : JSON.parseObject(text).entrySet()) {
                List<String> addrs = new ArrayList<>();
                for (Object a : (JSONArray) e.getValue()) addrs.add(String.valueOf(a));
                store.put(e.getKey(), addrs);
            }
        } catch (Exception e) {
            store.clear();
            log("WARN", "unreadable peerstore " + cfg.peerstorePath + ", starting empty: " + e);
        }
    }

    /** Caller holds LOCK. */
    private static void savePeerstore() throws IOException {
        if (cfg.peerstorePath.isEmpty()) return;
        JSONObject o = new JSONObject(true);
        o.putAll(store);
        Files.writeString(Path.of(cfg.peerstorePath), o.toJSONString());
    }

    /** The peer id of a key made by generatePrivateKey; throws if it is empty or malformed. */
    private static String peerIdOf(String key) throws Exception {
        if (key == null || key.isBlank()) throw new Exception("private key is empty");
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(key.trim());
        } catch (IllegalArgumentException e) {
            throw new Exception("private key is malformed: not base64");
        }
        if (raw.length != 68 || !Arrays.equals(Arrays.copyOf(raw, 4), KEY_HEADER)) {
            throw new Exception("private key is malformed: not a marshalled Ed25519 key");
        }
        byte[] seed = Arrays.copyOfRange(raw, 4, 36), pub = Arrays.copyOfRange(raw, 36, 68);
        // The JDK cannot derive a public key from a private one, but its Ed25519 generator takes
        // the seed from the random source it is given, so feeding it the seed rebuilds the pair.
        KeyPairGenerator g = KeyPairGenerator.getInstance("Ed25519", "SunEC");
        g.initialize(255, new SecureRandom() {
            @Override public void nextBytes(byte[] b) { System.arraycopy(seed, 0, b, 0, b.length); }
        });
        if (!Arrays.equals(rawPublicKey(g.generateKeyPair()), pub)) {
            throw new Exception("private key is malformed: public key does not match");
        }
        return base58(concat(new byte[] {0x00, 0x24, 0x08, 0x01, 0x12, 0x20}, pub));
    }

    private static byte[] rawPublicKey(KeyPair kp) {
        byte[] x509 = kp.getPublic().getEncoded();
        return Arrays.copyOfRange(x509, x509.length - 32, x509.length);
    }

    private static String base58(byte[] in) {
        StringBuilder sb = new StringBuilder();
        BigInteger n = new BigInteger(1, in), base = BigInteger.valueOf(58);
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(base);
            sb.append(B58.charAt(qr[1].intValue()));
            n = qr[0];
        }
        for (int i = 0; i < in.length && in[i] == 0; i++) sb.append('1');
        return sb.reverse().toString();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** /ip4|ip6/<literal>/tcp/<port>[/p2p/<id>] as a socket address (no DNS); null for other forms. */
    private static InetSocketAddress tcpAddr(String addr) {
        // DNS forms such as /dns4 give null here, whereas a libp2p host resolves them before
        // dialling.
        String[] p = addr.split("/");
        if (p.length != 5 && !(p.length == 7 && p[5].equals("p2p"))) return null;
        boolean literal = p[1].equals("ip4") ? p[2].matches("[0-9.]+") : p[1].equals("ip6") && p[2].contains(":");
        if (!p[0].isEmpty() || !literal || !p[3].equals("tcp")) return null;
        try {
            return new InetSocketAddress(InetAddress.getByName(p[2]), Integer.parseInt(p[4]));
        } catch (Exception e) {
            return null;
        }
    }

    /** One dial attempt; null when the address form is not dialable or the dial failed. */
    private static Conn dial(String peerId, String addr, int timeoutMs) {
        InetSocketAddress tcp = tcpAddr(addr);
        String[] p = addr.split("/");
        L2ConnFactory factory = l2Factory;
        boolean ble = p.length == 5 && p[0].isEmpty() && p[1].equals("ble") && p[3].equals("l2cap");
        if (tcp == null && !(ble && factory != null)) {
            log("INFO", "skipping address " + addr + " of " + peerId);
            return null;
        }
        // The connection is the bare socket or BLE link with no libp2p security or stream-muxer
        // handshake, unlike a libp2p connection, so rtt below is only how long the connect or the
        // factory dial took.
        Conn c = new Conn(addr, statsOf(peerId), tcp == null ? null : new Socket());
        long t0 = System.nanoTime();
        try {
            if (tcp != null) c.socket.connect(tcp, timeoutMs);
            else factory.dial(addr, c);
            c.rtt = (System.nanoTime() - t0) / 1_000_000L;
            return c;
        } catch (Exception e) {
            c.close();
            log("WARN", "dial " + peerId + " " + addr + ": " + e);
            return null;
        }
    }

    private static final class Stats {
        final AtomicLong sent = new AtomicLong(), received = new AtomicLong();
    }

    private static final class Speedtest {
        volatile boolean aborted, timedOut;
        volatile Socket socket;
        volatile ScheduledFuture<?> deadline;

        void closeSocket() {
            Socket s = socket;
            if (s != null) try { s.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * A peer connection: a TCP socket, or (socket == null) a BLE link whose bytes the app moves
     * between this L2Conn and its Bluetooth socket.
     */
    private static final class Conn implements L2Conn {
        final String addr;
        final Stats stats;
        final Socket socket;
        final Pipe toAndroid = new Pipe(), fromAndroid = new Pipe();
        volatile long rtt;

        Conn(String addr, Stats stats, Socket socket) {
            this.addr = addr;
            this.stats = stats;
            this.socket = socket;
        }

        @Override public long read(byte[] buffer) throws Exception {
            return toAndroid.read(buffer, Long.MAX_VALUE);
        }

        @Override public long write(byte[] data) throws Exception {
            fromAndroid.write(data);
            stats.received.addAndGet(data.length);
            return data.length;
        }

        void send(byte[] data) throws IOException {
            if (socket == null) toAndroid.write(data);
            else synchronized (this) { socket.getOutputStream().write(data); }
            stats.sent.addAndGet(data.length);
        }

        byte[] receive(int max, long timeoutMs) throws Exception {
            byte[] buf = new byte[max];
            int n;
            if (socket == null) {
                n = fromAndroid.read(buf, timeoutMs);
            } else {
                try {
                    socket.setSoTimeout((int) Math.min(timeoutMs, Integer.MAX_VALUE));
                    n = socket.getInputStream().read(buf);
                } catch (SocketTimeoutException e) {
                    n = 0;
                }
                if (n > 0) stats.received.addAndGet(n);
            }
            return n <= 0 ? new byte[0] : Arrays.copyOf(buf, n);
        }

        void close() {
            toAndroid.close();
            fromAndroid.close();
            if (socket != null) try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** A byte queue: read blocks until bytes arrive and returns 0 on timeout, -1 once closed. */
    private static final class Pipe {
        private byte[] buf = new byte[0];
        private boolean closed;

        synchronized void write(byte[] data) throws IOException {
            if (closed) throw new IOException("connection closed");
            buf = concat(buf, data);
            notifyAll();
        }

        synchronized int read(byte[] dst, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + Math.min(timeoutMs, Long.MAX_VALUE / 2);
            while (buf.length == 0 && !closed) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return 0;
                wait(left);
            }
            if (closed) return -1;
            int n = Math.min(dst.length, buf.length);
            System.arraycopy(buf, 0, dst, 0, n);
            buf = Arrays.copyOfRange(buf, n, buf.length);
            return n;
        }

        synchronized void close() {
            closed = true;
            buf = new byte[0];
            notifyAll();
        }
    }
}
