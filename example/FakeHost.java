package example;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the dash-cam and the public hosts on 127.0.0.1: while open, the JVM's proxy selector
 * sends every socket to an address other than 127.0.0.1 to this one SOCKS5 endpoint, which records
 * where each asked to go and echoes what it is sent. No byte goes to any address but loopback.
 */
public final class FakeHost implements Closeable {
    public final ServerSocket server;
    /** "address:port" for each socket, in the order they asked. */
    public final List<String> asked = new CopyOnWriteArrayList<>();
    private final ProxySelector systemSelector = ProxySelector.getDefault();

    public FakeHost() throws IOException {
        server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
        route(server.getLocalSocketAddress());
    }

    /** Sends each socket to an address other than 127.0.0.1 through the SOCKS endpoint at proxy. */
    public static void route(SocketAddress proxy) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY : new Proxy(Proxy.Type.SOCKS, proxy));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            in.readByte();
            in.skipNBytes(in.readUnsignedByte());
            out.write(new byte[] {5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            byte[] address = new byte[head[3] == 4 ? 16 : 4];
            in.readFully(address);
            asked.add(InetAddress.getByAddress(address).getHostAddress() + ":" + in.readUnsignedShort());
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            in.transferTo(out);
        } catch (IOException ignored) {
        }
    }

    /** Gives the system's proxy selector back and stops listening. */
    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(systemSelector);
        server.close();
    }
}
