/*
 * Opens loopback TCP tunnels toward devices on one Android Network. It refuses any host that is
 * neither a .local name nor a dotted IPv4 address in 10/8, 172.16/12, 192.168/16 or 169.254/16.
 * After validation, one TcpGateway per target is created or reused in the shared map, and its
 * listening port is returned. close closes every gateway, empties the map and stops the pool;
 * later openLocalTunnel calls throw IllegalStateException.
 */
package app.device;

import android.net.Network;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.StringsKt;

public final class DeviceTunnelManager implements Closeable {

    public final Network network;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Maps Target keys to TcpGateway values, so concurrent requests for an equal target share one
     * gateway.
     */
    public final ConcurrentHashMap tunnels = new ConcurrentHashMap();
    /**
     * Volatile so a close on one thread is seen by openLocalTunnel on another.
     */
    public volatile boolean closed;

    public static final InetAddress loopbackAddress;

    static {
        try {
            loopbackAddress = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        } catch (UnknownHostException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public DeviceTunnelManager(Network network) {
        this.network = network;
    }

    /**
     * remotePort must lie in 1 to 65535. The host is judged after trimming and lowercasing.
     */
    public final int openLocalTunnel(int remotePort, String host) {
        if (closed) throw new IllegalStateException("设备专用网络通道已关闭");
        if (remotePort < 1 || remotePort >= 65536) throw new IllegalArgumentException("设备端口无效");

        String hostLower = StringsKt.trim((CharSequence) host).toString().toLowerCase(Locale.ROOT);
        // Names ending in .local skip every address check and go straight to tunnel creation.
        boolean localName = hostLower.endsWith(".local");
        if (!localName) {
            // 检查是否为私有IP
            List parts;
            int dot = hostLower.indexOf('.');
            if (dot != -1) {
                parts = new ArrayList(10);
                // 分割IP段
                int start = 0;
                do {
                    parts.add(hostLower.substring(start, dot));
                    start = dot + 1;
                    dot = hostLower.indexOf('.', start);
                } while (dot != -1);
                parts.add(hostLower.substring(start));
            } else {
                parts = Collections.singletonList(hostLower);
            }

            // Anything but exactly four dot-separated parts is rejected, so a plain name such as
            // printer, which is one part, fails here.
            if (parts.size() == 4) {
                List octets = new ArrayList(parts.size());
                Iterator iter = parts.iterator();
                while (iter.hasNext()) {
                    String part = (String) iter.next();
                    Integer num = null;
                    // 转为整数，格式无效或溢出时为 null
                    parse:
                    {
                        // Parses the part as a signed decimal int, leaving num null on an empty
                        // part, a lone sign, any non-digit or int overflow; +10 parses as 10 and
                        // -1 as -1.
                        int length = part.length();
                        if (length == 0) {
                            break parse;
                        }
                        char first = part.charAt(0);
                        int limit = -Integer.MAX_VALUE;
                        int index = 0;
                        boolean negative = false;
                        if (first < '0') {
                            if (length == 1) {
                                break parse;
                            }
                            index = 1;
                            if (first == '-') {
                                negative = true;
                                limit = Integer.MIN_VALUE;
                            } else if (first != '+') {
                                break parse;
                            }
                        }
                        // Digits accumulate as a negative value so the most negative limit fits.
                        // The first time the running value drops below this threshold, the
                        // threshold is replaced by limit / 10 and checked again; a later crossing
                        // ends the parse.
                        int limitBeforeMul = -59652323;
                        int result = 0;
                        for (; index < length; index++) {
                            int digit = Character.digit(part.charAt(index), 10);
                            if (digit < 0) {
                                break parse;
                            }
                            if (result < limitBeforeMul) {
                                if (limitBeforeMul != -59652323) {
                                    break parse;
                                }
                                limitBeforeMul = limit / 10;
                                if (result < limitBeforeMul) {
                                    break parse;
                                }
                            }
                            result *= 10;
                            if (result < limit + digit) {
                                break parse;
                            }
                            result -= digit;
                        }
                        num = negative ? result : -result;
                    }
                    if (num == null) {
                        throw new IllegalArgumentException("只允许连接私有设备地址");
                    }
                    octets.add(num);
                }
                // 安全校验：仅允许私有地址段
                for (int i = 0; i < octets.size(); i++) {
                    // Values outside 0 to 255, such as -1 or 300, are rejected before the range
                    // test.
                    Number n = (Number) octets.get(i);
                    int val = n.intValue();
                    if (val < 0 || val >= 256) {
                        throw new IllegalArgumentException("只允许连接私有设备地址");
                    }
                }
                if (((Number) octets.get(0)).intValue() != 10 &&                          // 10.x.x.x
                    (((Number) octets.get(0)).intValue() != 172
                            || ((Number) octets.get(1)).intValue() < 16
                            || ((Number) octets.get(1)).intValue() >= 32) &&                  // 172.16-31.x.x
                    (((Number) octets.get(0)).intValue() != 192
                            || ((Number) octets.get(1)).intValue() != 168) &&                 // 192.168.x.x
                    (((Number) octets.get(0)).intValue() != 169
                            || ((Number) octets.get(1)).intValue() != 254)) {                 // 169.254.x.x
                    throw new IllegalArgumentException("只允许连接私有设备地址");
                }
            } else {
                throw new IllegalArgumentException("只允许连接私有设备地址");
            }
        }

        // The key keeps the host's original case, only trimmed, while the checks above used the
        // lowercased copy.
        Target target = new Target(StringsKt.trim((CharSequence) host).toString(), remotePort);
        // computeIfAbsent runs TunnelFactory only when the key is absent. If the factory throws,
        // nothing is stored and the exception reaches the caller.
        return ((TcpGateway) tunnels.computeIfAbsent(target, new TunnelFactory(target, this)::invoke)).serverSocket.getLocalPort();
    }

    @Override
    public final void close() {
        if (closed) return;
        closed = true;
        Iterator iter = tunnels.values().iterator();
        while (iter.hasNext()) {
            TcpGateway tunnel = (TcpGateway) iter.next();
            tunnel.close();
        }
        tunnels.clear();
        // shutdownNow interrupts tasks still running in the shared pool.
        executor.shutdownNow();
    }
}
