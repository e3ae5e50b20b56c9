package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for an AirPlay (RAOP) audio receiver, a device on this machine (127.0.0.1). Its mDNS
 * answers come from an MdnsResponder of its own (point the app's browser at it with
 * -Dmdns.group=127.0.0.1 -Dmdns.port=getMdnsPort()). It answers the RTSP requests of a session
 * (OPTIONS, ANNOUNCE, SETUP, RECORD, FLUSH, TEARDOWN, GET/SET_PARAMETER), takes the RTP audio on
 * UDP and decodes its ALAC frames (uncompressed ones, the only kind the app's encoder makes),
 * asks for packets that did not arrive and takes the resent ones, sends a timing request every
 * second so the sender keeps the session live, and keeps its volume across sessions.
 *
 * <p>Given a PIN it is a TV-class receiver that needs pairing: /pair-pin-start, /pair-setup-pin
 * (SRP-6a on the PIN, then the long-term keys traded) and /pair-verify answer as SessionClient
 * describes, and every other request needs Digest authentication with the PIN as password.
 *
 * <p>What it received is kept for a run to read: events() (methods, volume, metadata, progress,
 * pairing), segments() (the decoded 16-bit stereo PCM of each stream run, split at RECORD, FLUSH
 * and TEARDOWN), and, with an output folder, events.txt and segment-N.pcm files in it.
 * Start one alone with: java -cp target/classes unnamed.RaopReceiver NAME [PIN] [FOLDER]
 */
public class RaopReceiver implements Closeable {
    private static final BigInteger N = new BigInteger(
            "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E075"
            + "7767A13DD52312AB4B03310DCD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FA"
            + "AAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773B"
            + "CA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D5EA7"
            + "7A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3"
            + "A8D0C38271AE35F8E9DBFBB694B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4A"
            + "FF73", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final SecureRandom random = new SecureRandom();
    private final String pin;
    private final File folder;
    private final ServerSocket server;
    private final MdnsResponder responder;
    private final KeyPair deviceKeys;
    private final Map<String, PublicKey> pairedClients = new ConcurrentHashMap<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<byte[]> segments = new CopyOnWriteArrayList<>();
    private final List<Integer> resent = new CopyOnWriteArrayList<>();
    private final Set<Integer> drops = ConcurrentHashMap.newKeySet();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private TreeMap<Integer, byte[]> segment = new TreeMap<>();
    private int segmentBase;
    private int segmentPackets;
    private int expectedSeq = -1;
    private volatile float volume = -20f;
    private volatile Stream stream;

    /** The session's UDP side: audio, control and timing sockets and the sender's ports. */
    private final class Stream implements Closeable {
        final DatagramSocket audio = new DatagramSocket(0, loopback);
        final DatagramSocket control = new DatagramSocket(0, loopback);
        final DatagramSocket timing = new DatagramSocket(0, loopback);
        final InetSocketAddress clientControl;
        final InetSocketAddress clientTiming;

        Stream(InetAddress client, int controlPort, int timingPort) throws IOException {
            clientControl = new InetSocketAddress(client, controlPort);
            clientTiming = new InetSocketAddress(client, timingPort);
            start(this::receiveAudio);
            start(this::receiveControl);
            start(this::keepTime);
        }

        private void start(Runnable loop) {
            Thread thread = new Thread(() -> {
                try {
                    loop.run();
                } catch (RuntimeException e) {
                    if (!(e.getCause() instanceof SocketException)) throw e;
                }
            }, "RaopReceiver");
            thread.setDaemon(true);
            thread.start();
        }

        private DatagramPacket receive(DatagramSocket socket) {
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return packet;
        }

        void receiveAudio() {
            for (DatagramPacket packet; (packet = receive(audio)) != null; ) {
                if ((packet.getData()[1] & 0x7F) == 0x60) {
                    takeAudio(packet.getData(), 0, packet.getLength(), false);
                }
            }
        }

        void receiveControl() {
            for (DatagramPacket packet; (packet = receive(control)) != null; ) {
                // 0x56 is a resent packet behind a 4-byte header; 0x54 (sync) needs no answer.
                if ((packet.getData()[1] & 0x7F) == 0x56) {
                    takeAudio(packet.getData(), 4, packet.getLength() - 4, true);
                }
            }
        }

        void keepTime() {
            try {
                timing.setSoTimeout(1000);
                while (!timing.isClosed()) {
                    byte[] request = new byte[32];
                    request[0] = (byte) 0x80;
                    request[1] = (byte) 0xD2;
                    request[3] = 0x07;
                    long now = System.currentTimeMillis();
                    // The transmit time goes out as Unix milliseconds, not as the NTP
                    // seconds-and-fraction timestamp that RAOP timing packets carry.
                    for (int i = 0; i < 8; i++) request[24 + i] = (byte) (now >>> (56 - 8 * i));
                    timing.send(new DatagramPacket(request, 32, clientTiming));
                    // The sender's timing reply is read and dropped, whereas a real receiver uses
                    // it to align its clock with the sender's.
                    receive(timing);
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException e) {
                // closed
            }
        }

        void requestResend(int first, int count) {
            byte[] request = { (byte) 0x80, (byte) 0xD5, 0, 1,
                    (byte) (first >> 8), (byte) first, (byte) (count >> 8), (byte) count };
            try {
                control.send(new DatagramPacket(request, request.length, clientControl));
            } catch (IOException e) {
                // closed meanwhile
            }
        }

        @Override
        public void close() {
            audio.close();
            control.close();
            timing.close();
        }
    }

    public RaopReceiver(String name, String pin, File folder) throws IOException, GeneralSecurityException {
        this.pin = pin;
        this.folder = folder;
        if (folder != null) folder.mkdirs();
        // The device keys are EC P-256 with ECDSA signatures, and pairing trades text parameters,
        // whereas AirPlay receivers pair with Ed25519 and Curve25519 keys in binary property
        // lists.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        deviceKeys = generator.generateKeyPair();
        server = new ServerSocket(0, 5, loopback);
        Thread acceptor = new Thread(this::accept, "RaopReceiver");
        acceptor.setDaemon(true);
        acceptor.start();

        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("txtvers", "1");
        txt.put("ch", "2");
        txt.put("cn", "0,1");
        txt.put("sr", "44100");
        txt.put("ss", "16");
        txt.put("tp", "UDP");
        txt.put("md", "0,1,2");
        if (pin != null) {
            txt.put("am", "AppleTV5,3");
            txt.put("vs", "366.0");
            txt.put("pw", "true");
            txt.put("pk", SessionClient.toHex(deviceKeys.getPublic().getEncoded()));
        } else {
            txt.put("am", "Receiver1,1");
        }
        responder = new MdnsResponder(loopback, 0);
        byte[] id = new byte[6];
        random.nextBytes(id);
        responder.addService("_raop._tcp.local", SessionClient.toHex(id).toUpperCase(Locale.US) + "@" + name,
                loopback, server.getLocalPort(), txt);
    }

    public int getMdnsPort() {
        return responder.getPort();
    }

    /** What it was told and did, in order: methods, "volume: dB", metadata, progress, pairing. */
    public List<String> events() {
        return events;
    }

    /** The decoded PCM of each finished stream run, and the one running. */
    public synchronized List<byte[]> segments() {
        List<byte[]> result = new ArrayList<>(segments);
        if (!segment.isEmpty()) result.add(join(segment));
        return result;
    }

    /** Sequence numbers of the packets the sender sent again. */
    public List<Integer> resent() {
        return resent;
    }

    public float volume() {
        return volume;
    }

    /** Loses these packets (counted from 0 in each stream run) when they first arrive. */
    public void drop(Integer... packets) {
        drops.addAll(Arrays.asList(packets));
    }

    /** Asks the sender for count packets from first on, as after a loss. */
    public void requestResend(int first, int count) {
        Stream current = stream;
        if (current != null) current.requestResend(first, count);
    }

    /** The sequence number of the first packet of the running stream. */
    public synchronized int firstSequence() {
        return segmentBase;
    }

    @Override
    public void close() throws IOException {
        responder.close();
        server.close();
        for (Closeable closeable : open) closeable.close();
        Stream current = stream;
        if (current != null) current.close();
        endSegment();
    }

    private synchronized void takeAudio(byte[] data, int offset, int length, boolean isResent) {
        int seq = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
        if (isResent) {
            resent.add(seq);
        } else {
            if (drops.remove(segmentPackets++)) return;
            if (segment.isEmpty()) segmentBase = seq;
            int gap = (short) (seq - expectedSeq);
            if (expectedSeq >= 0 && gap > 0) stream.requestResend(expectedSeq, gap);
            expectedSeq = (seq + 1) & 0xFFFF;
        }
        if (!segment.isEmpty() || !isResent) {
            segment.put((int) (short) (seq - segmentBase), decodeAlac(data, offset + 12));
        }
    }

    /** An ALAC frame of a stereo channel pair, not compressed: 16-bit samples, written little-endian. */
    private static byte[] decodeAlac(byte[] data, int offset) {
        long[] position = { offset * 8L };
        if (bits(data, position, 3) != 1) throw new IllegalArgumentException("not a channel pair");
        bits(data, position, 16);
        boolean hasSize = bits(data, position, 1) == 1;
        bits(data, position, 2);
        if (bits(data, position, 1) != 1) throw new IllegalArgumentException("compressed frame");
        int frames = hasSize ? (int) bits(data, position, 32) : 352;
        byte[] pcm = new byte[frames * 4];
        for (int i = 0; i < pcm.length; i += 2) {
            int sample = (int) bits(data, position, 16);
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    private static long bits(byte[] data, long[] position, int count) {
        long value = 0;
        for (int i = 0; i < count; i++, position[0]++) {
            value = (value << 1) | ((data[(int) (position[0] >> 3)] >> (7 - (position[0] & 7))) & 1);
        }
        return value;
    }

    private static byte[] join(TreeMap<Integer, byte[]> packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] pcm : packets.values()) out.write(pcm, 0, pcm.length);
        return out.toByteArray();
    }

    private synchronized void endSegment() {
        expectedSeq = -1;
        segmentPackets = 0;
        if (segment.isEmpty()) return;
        byte[] pcm = join(segment);
        segments.add(pcm);
        segment = new TreeMap<>();
        write("segment-" + segments.size() + ".pcm", pcm, false);
    }

    private void event(String event) {
        events.add(event);
        write("events.txt", (event + "\n").getBytes(StandardCharsets.UTF_8), true);
    }

    private void write(String name, byte[] bytes, boolean append) {
        if (folder == null) return;
        try {
            Files.write(new File(folder, name).toPath(), bytes, StandardOpenOption.CREATE,
                    append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                open.add(socket);
                Thread thread = new Thread(() -> serve(socket), "RaopReceiver");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** One RTSP connection: requests in order, each answered before the next is read. */
    private void serve(Socket socket) {
        Map<String, Object> state = new HashMap<>();
        String nonce = SessionClient.toHex(new byte[8]) + random.nextInt(Integer.MAX_VALUE);
        try (InputStream in = new BufferedInputStream(socket.getInputStream());
             OutputStream out = socket.getOutputStream()) {
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                String[] request = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String header; !(header = readLine(in)).isEmpty(); ) {
                    int colon = header.indexOf(':');
                    headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim());
                }
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                for (int read = 0; read < body.length; ) read += in.read(body, read, body.length - read);

                StringBuilder reply = new StringBuilder();
                ByteArrayOutputStream replyBody = new ByteArrayOutputStream();
                int status;
                if (pin != null && !request[0].equals("POST") && !authorized(request[0], headers.get("authorization"), nonce)) {
                    status = 401;
                    reply.append("WWW-Authenticate: Digest realm=\"raop\", nonce=\"").append(nonce).append("\"\r\n");
                } else {
                    status = handle(request[0], request[1], headers, body, socket.getInetAddress(), state, reply, replyBody);
                }
                byte[] content = replyBody.toByteArray();
                // Any status other than 200 gets the reason phrase Refused, whereas RTSP gives
                // each code its own, for example 401 Unauthorized or 501 Not Implemented.
                String head = "RTSP/1.0 " + status + (status == 200 ? " OK" : " Refused") + "\r\nCSeq: " + headers.get("cseq")
                        + "\r\n" + reply + (content.length > 0 ? "Content-Type: text/parameters\r\n" : "")
                        + "Content-Length: " + content.length + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.write(content);
                out.flush();
            }
        } catch (IOException | RuntimeException | GeneralSecurityException e) {
            // the sender went away
        } finally {
            open.remove(socket);
        }
    }

    private boolean authorized(String method, String header, String nonce) throws GeneralSecurityException {
        if (header == null || !header.startsWith("Digest ")) return false;
        Map<String, String> params = new HashMap<>();
        for (Matcher matcher = AUTH_PARAM.matcher(header); matcher.find(); ) params.put(matcher.group(1), matcher.group(2));
        String ha1 = md5(params.get("username") + ":raop:" + pin);
        String ha2 = md5(method + ":" + params.get("uri"));
        return nonce.equals(params.get("nonce")) && md5(ha1 + ":" + nonce + ":" + ha2).equals(params.get("response"));
    }

    private int handle(String method, String uri, Map<String, String> headers, byte[] body, InetAddress client,
                       Map<String, Object> state, StringBuilder reply, ByteArrayOutputStream replyBody)
            throws IOException, GeneralSecurityException {
        String text = new String(body, StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String line : text.split("\r?\n")) {
            int index = line.indexOf(": ");
            if (index > 0) params.put(line.substring(0, index), line.substring(index + 2).trim());
        }
        String type = headers.getOrDefault("content-type", "");
        switch (method) {
        case "OPTIONS":
            reply.append("Public: ANNOUNCE, SETUP, RECORD, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER, POST\r\n");
            return 200;
        case "ANNOUNCE":
            // Streams with an rsaaeskey line are refused with 415, whereas AirPlay receivers take
            // them and decrypt the AES key with their RSA key.
            event("ANNOUNCE");
            // Only unencrypted ALAC of 352 frames, 16 bits, 2 channels, 44100 Hz is taken.
            return text.contains("AppleLossless") && text.contains(" 352 0 16 40 10 14 2 255 0 0 44100")
                    && !text.contains("rsaaeskey") ? 200 : 415;
        case "SETUP": {
            Map<String, String> transport = new HashMap<>();
            for (String part : headers.get("transport").split(";")) {
                String[] pair = part.split("=");
                if (pair.length == 2) transport.put(pair[0], pair[1]);
            }
            Stream previous = stream;
            if (previous != null) previous.close();
            Stream current = new Stream(client, Integer.parseInt(transport.get("control_port")),
                    Integer.parseInt(transport.get("timing_port")));
            stream = current;
            reply.append("Session: 1\r\nTransport: RTP/AVP/UDP;unicast;mode=record;server_port=")
                    .append(current.audio.getLocalPort()).append(";control_port=").append(current.control.getLocalPort())
                    .append(";timing_port=").append(current.timing.getLocalPort()).append("\r\n");
            return 200;
        }
        case "RECORD":
        case "FLUSH":
        case "TEARDOWN":
            endSegment();
            event(method);
            if (method.equals("TEARDOWN") && stream != null) {
                stream.close();
                stream = null;
            }
            return 200;
        case "GET_PARAMETER":
            // The volume is answered whatever parameter the body asks for, whereas RTSP has the
            // reply give the parameters that the request names.
            replyBody.write(String.format(Locale.US, "volume: %.6f\r\n", volume).getBytes(StandardCharsets.UTF_8));
            return 200;
        case "SET_PARAMETER":
            if (type.equals("application/x-dmap-tagged")) {
                // "mlit", its length, then items of a 4-letter code, a length and UTF-8 text
                for (int i = 8; i + 8 <= body.length; ) {
                    int length = ((body[i + 4] & 0xFF) << 24) | ((body[i + 5] & 0xFF) << 16) | ((body[i + 6] & 0xFF) << 8) | (body[i + 7] & 0xFF);
                    event(new String(body, i, 4, StandardCharsets.US_ASCII) + ": " + new String(body, i + 8, length, StandardCharsets.UTF_8));
                    i += 8 + length;
                }
            } else if (type.startsWith("image/")) {
                event("artwork: " + body.length + " bytes");
            } else {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Any number is stored as sent, without the clamping to -30 to 0 dB or the
                    // -144 mute that AirPlay receivers apply.
                    if (param.getKey().equals("volume")) volume = Float.parseFloat(param.getValue());
                    event(param.getKey() + ": " + param.getValue());
                }
            }
            return 200;
        case "POST":
            return pair(uri, params, state, replyBody);
        default:
            return 501;
        }
    }

    /** The receiver's side of SessionClient's pairing; 470 refuses. */
    private int pair(String path, Map<String, String> params, Map<String, Object> state, ByteArrayOutputStream reply)
            throws GeneralSecurityException, IOException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        if (path.equals("/pair-pin-start")) {
            event("pair-pin-start");
            return 200;
        }
        if (path.equals("/pair-setup-pin") && params.containsKey("user")) {
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            byte[] inner = sha1.digest((params.get("user") + ":" + pin).getBytes(StandardCharsets.UTF_8));
            BigInteger v = G.modPow(hash(sha1, salt, inner), N);
            BigInteger b = new BigInteger(256, random);
            BigInteger k = hash(sha1, pad(N), pad(G));
            state.put("user", params.get("user"));
            state.put("v", v);
            state.put("b", b);
            state.put("B", k.multiply(v).add(G.modPow(b, N)).mod(N));
            reply.write(("salt: " + SessionClient.toHex(salt) + "\r\npk: " + hex((BigInteger) state.get("B")) + "\r\n").getBytes(StandardCharsets.UTF_8));
            return 200;
        }
        if (path.equals("/pair-setup-pin") && params.containsKey("proof")) {
            BigInteger A = big(params.get("pk"));
            BigInteger B = (BigInteger) state.get("B");
            BigInteger u = hash(sha1, pad(A), pad(B));
            BigInteger S = A.multiply(((BigInteger) state.get("v")).modPow(u, N)).modPow((BigInteger) state.get("b"), N);
            BigInteger M1 = big(params.get("proof"));
            if (!hash(sha1, bytes(A), bytes(B), bytes(S)).equals(M1)) {
                event("pairing refused");
                return 470;
            }
            state.put("key", sha1.digest(bytes(S)));
            reply.write(("proof: " + hex(hash(sha1, bytes(A), bytes(M1), bytes(S))) + "\r\n").getBytes(StandardCharsets.UTF_8));
            return 200;
        }
        if (path.equals("/pair-setup-pin") && params.containsKey("epk") && state.containsKey("key")) {
            byte[] key = (byte[]) state.get("key");
            byte[] clientKey = SessionClient.hexToBytes(params.get("epk"));
            if (!Arrays.equals(hmac(key, clientKey), SessionClient.hexToBytes(params.get("authTag")))) return 470;
            pairedClients.put((String) state.get("user"), KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(clientKey)));
            event("paired");
            byte[] deviceKey = deviceKeys.getPublic().getEncoded();
            reply.write(("epk: " + SessionClient.toHex(deviceKey) + "\r\nauthTag: " + SessionClient.toHex(hmac(key, deviceKey)) + "\r\n").getBytes(StandardCharsets.UTF_8));
            return 200;
        }
        if (path.equals("/pair-verify") && params.containsKey("nonce")) {
            if (!pairedClients.containsKey(params.get("user"))) return 470;
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            state.put("user", params.get("user"));
            state.put("nonces", concat(nonce, SessionClient.hexToBytes(params.get("nonce"))));
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(deviceKeys.getPrivate());
            signature.update(concat(SessionClient.hexToBytes(params.get("nonce")), nonce));
            reply.write(("nonce: " + SessionClient.toHex(nonce) + "\r\nsignature: " + SessionClient.toHex(signature.sign()) + "\r\n").getBytes(StandardCharsets.UTF_8));
            return 200;
        }
        if (path.equals("/pair-verify") && params.containsKey("signature") && state.containsKey("nonces")) {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(pairedClients.get((String) state.get("user")));
            signature.update((byte[]) state.get("nonces"));
            boolean verified = signature.verify(SessionClient.hexToBytes(params.get("signature")));
            event(verified ? "verified" : "verify refused");
            return verified ? 200 : 470;
        }
        return 470;
    }

    private static BigInteger hash(MessageDigest digest, byte[]... parts) {
        for (byte[] part : parts) digest.update(part);
        return new BigInteger(1, digest.digest());
    }

    private static byte[] bytes(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static byte[] pad(BigInteger value) {
        byte[] bytes = bytes(value);
        byte[] padded = new byte[256];
        System.arraycopy(bytes, 0, padded, 256 - bytes.length, bytes.length);
        return padded;
    }

    private static String hex(BigInteger value) {
        return SessionClient.toHex(bytes(value));
    }

    private static BigInteger big(String hex) {
        return new BigInteger(1, SessionClient.hexToBytes(hex));
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static String md5(String text) throws GeneralSecurityException {
        return SessionClient.toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) return null;
            if (c != '\r') line.write(c);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        RaopReceiver receiver = new RaopReceiver(args[0], args.length > 1 ? args[1] : null,
                new File(args.length > 2 ? args[2] : "target/receiver-" + args[0]));
        System.out.println("mDNS answers on 127.0.0.1:" + receiver.getMdnsPort() + " (-Dmdns.group=127.0.0.1 -Dmdns.port="
                + receiver.getMdnsPort() + "); writes to " + receiver.folder);
        Thread.sleep(Long.MAX_VALUE);
    }
}
