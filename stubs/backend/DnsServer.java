// Small working replacement for a DNS server (the public ones that the DNS check asks can't be
// reached here): UDP on 127.0.0.1:53, answering A queries for the names in the hosts file that
// the JVM is given (stubs/hosts), with NXDOMAIN for any other name.
package backend;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DnsServer {
    public static final int PORT = 53;
    private static boolean started;

    private DnsServer() {
    }

    /** Binds the port once; later calls return at once. */
    public static synchronized void start() {
        if (started) return;
        try {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT));
            Thread t = new Thread(() -> serve(socket), "backend-dns");
            t.setDaemon(true);
            t.start();
            started = true;
        } catch (IOException e) {
            throw new IllegalStateException("backend can't listen on udp 127.0.0.1:" + PORT, e);
        }
    }

    private static void serve(DatagramSocket socket) {
        byte[] buf = new byte[512];
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] out = answer(ByteBuffer.wrap(in.getData(), 0, in.getLength()));
                if (out != null) socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The reply to one query: its question, and an A record when the name is in the hosts file. */
    static byte[] answer(ByteBuffer q) {
        try {
            short id = q.getShort();
            short flags = q.getShort();
            q.position(12);
            StringBuilder name = new StringBuilder();
            for (int len = q.get() & 0xFF; len > 0; len = q.get() & 0xFF) {
                byte[] label = new byte[len];
                q.get(label);
                name.append(name.length() == 0 ? "" : ".").append(new String(label, "US-ASCII"));
            }
            int type = q.getShort();
            q.getShort();
            int questionEnd = q.position();
            InetAddress address = hosts().get(name.toString().toLowerCase(Locale.ROOT));
            boolean a = address != null && type == 1 && address.getAddress().length == 4;
            ByteBuffer r = ByteBuffer.allocate(questionEnd + (a ? 16 : 0));
            r.putShort(id);
            // a response with recursion available, the query's RD bit, rcode 0 or 3 (NXDOMAIN)
            r.putShort((short) (0x8080 | (flags & 0x0100) | (address == null ? 3 : 0)));
            r.putShort((short) 1).putShort((short) (a ? 1 : 0)).putShort((short) 0).putShort((short) 0);
            r.put(q.array(), q.arrayOffset() + 12, questionEnd - 12);
            if (a) {
                // Every A record carries a fixed TTL of 60 seconds and the hosts file's address,
                // where a real resolver passes on the TTL of the record it looked up.
                r.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60)
                        .putShort((short) 4).put(address.getAddress());
            }
            return r.array();
        } catch (Exception e) {
            return null;
        }
    }

    /** The hosts file's names, read anew for each query. */
    static Map<String, InetAddress> hosts() throws IOException {
        Map<String, InetAddress> names = new HashMap<>();
        String file = System.getProperty("jdk.net.hosts.file", "stubs/hosts");
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < f.length; i++) {
                names.putIfAbsent(f[i].toLowerCase(Locale.ROOT), InetAddress.getByName(f[0]));
            }
        }
        return names;
    }
}
