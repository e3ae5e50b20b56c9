/*
 * Removal sends no goodbye record with TTL 0, as RFC 6762 responders do, so askers see the service
 * go only when their cached records expire.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the mDNS responders of network speakers. It answers DNS-SD queries on a UDP socket
 * of this machine for the services a run declares, by unicast to the asker with the question
 * echoed, as responders answer legacy unicast queries: a PTR (or ANY) query for a service type
 * gets one PTR per instance; an ANY, SRV or TXT query for an instance gets its SRV, TXT and A
 * records. A removed service is no longer answered. Point MdnsServiceBrowser at it with the
 * system properties mdns.group=127.0.0.1 and mdns.port=getPort().
 */
public class MdnsResponder implements Runnable {
    private static class Service {
        List<String> type;
        String name;
        InetAddress host;
        int port;
        Map<String, String> txt;
    }

    private static final byte[] QUESTION_NAME = { (byte) 0xC0, 12 };

    private final DatagramSocket socket;
    private final List<Service> services = new CopyOnWriteArrayList<>();

    /**
     * Port 0 takes any free port.
     */
    public MdnsResponder(InetAddress address, int port) throws IOException {
        socket = new DatagramSocket(port, address);
        Thread thread = new Thread(this, "MdnsResponder");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /**
     * type as "_raop._tcp.local"; name is the instance label and may hold dots.
     */
    public void addService(String type, String name, InetAddress host, int port,
                           Map<String, String> txt) {
        Service service = new Service();
        service.type = Arrays.asList(type.split("\\."));
        service.name = name;
        service.host = host;
        service.port = port;
        service.txt = txt;
        services.add(service);
    }

    public void removeService(String type, String name) {
        for (Service service : services) {
            if (service.type.equals(Arrays.asList(type.split("\\."))) && service.name.equals(name))
                services.remove(service);
        }
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[9000];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        while (!socket.isClosed()) {
            try {
                packet.setData(buffer);
                socket.receive(packet);

                byte[] reply = answer(buffer);

                if (reply != null)
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a malformed query
            }
        }
    }

    /**
     * Reads the first question's labels itself, so names are matched as they came on the wire.
     */
    private byte[] answer(byte[] query) throws IOException {
        // Only the first question is parsed and echoed back as the single question, whereas an
        // mDNS responder answers every question of a query.
        List<String> labels = new ArrayList<>();
        int off = 12;

        while (query[off] != 0) {
            labels.add(new String(query, off + 1, query[off], StandardCharsets.UTF_8));
            off += query[off] + 1;
        }

        int qtype = ((query[off + 1] & 0xff) << 8) | (query[off + 2] & 0xff);
        int count = 0;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(records);

        for (Service service : services) {
            if (service.type.equals(labels) && (qtype == 12 || qtype == 255)) {
                ByteArrayOutputStream target = new ByteArrayOutputStream();
                target.write(label(service.name));
                target.write(QUESTION_NAME);
                // A PTR answer brings no SRV, TXT or A records along, though RFC 6763 says a
                // responder should add them, so the asker must query the instance itself.
                record(out, QUESTION_NAME, 12, target.toByteArray());
                count++;
            } else if (labels.size() == service.type.size() + 1 && labels.get(0).equals(service.name)
                    && labels.subList(1, labels.size()).equals(service.type)
                    && (qtype == 255 || qtype == 33 || qtype == 16)) {
                ByteArrayOutputStream host = new ByteArrayOutputStream();
                host.write(label(service.host.getHostAddress().replace('.', '-')));
                host.write(label("local"));
                host.write(0);
                ByteArrayOutputStream srv = new ByteArrayOutputStream();
                ByteArrayOutputStream txt = new ByteArrayOutputStream();
                new DataOutputStream(srv).writeInt(0);
                new DataOutputStream(srv).writeShort(service.port);
                host.writeTo(srv);

                for (Map.Entry<String, String> e : service.txt.entrySet()) {
                    byte[] entry = (e.getKey() + "=" + e.getValue()).getBytes(StandardCharsets.UTF_8);
                    txt.write(entry.length);
                    txt.write(entry);
                }

                record(out, QUESTION_NAME, 33, srv.toByteArray());
                record(out, QUESTION_NAME, 16, txt.toByteArray());
                record(out, host.toByteArray(), 1, service.host.getAddress());
                count += 3;
            }
        }

        if (count == 0)
            return null;

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(reply);
        header.write(query, 0, 2);
        header.writeShort(0x8400); // response, authoritative
        header.writeShort(1);
        header.writeShort(count);
        header.writeInt(0);
        header.write(query, 12, off + 5 - 12);
        records.writeTo(reply);
        return reply.toByteArray();
    }

    private static byte[] label(String label) {
        byte[] raw = label.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = Arrays.copyOf(new byte[] { (byte) raw.length }, raw.length + 1);
        System.arraycopy(raw, 0, bytes, 1, raw.length);
        return bytes;
    }

    private static void record(DataOutputStream out, byte[] name, int type, byte[] data)
            throws IOException {
        out.write(name);
        out.writeShort(type);
        out.writeShort(1); // IN
        // Every record gets 120 seconds, whereas RFC 6762 keeps the TTL of legacy unicast answers
        // at ten seconds or less.
        out.writeInt(120);
        out.writeShort(data.length);
        out.write(data);
    }
}
