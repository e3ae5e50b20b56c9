/*
 * Browses for DNS-SD services by sending PTR queries for requested types to the mDNS group from a
 * UDP socket set by bindSocket, and parses replies on a receiver thread. Each PTR answer leads to
 * an ANY query per matching instance. A reply with an SRV record and an IPv4 address becomes a
 * ServiceInfo that is cached and posted to each request of that type through its Handler. requests
 * and services lock on themselves, and the socket and thread fields use lock. Requests made before
 * binding are queried once bindSocket succeeds, and the receiver stops after 5 idle seconds until
 * the next query restarts it.
 */
package unnamed;

import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.jmdns.ServiceEvent;

public class MdnsServiceBrowser {
    /**
     * Called at most once per service per request, on the thread whose Looper backs that request's
     * Handler.
     */
    public interface ServiceListener {
        public void onServiceAdded(ServiceInfo service);
    }

    /**
     * Normalized service description; equality uses addresses, port and type, and never the name
     * or the attributes.
     */
    public static class ServiceInfo {
        public String serviceType;
        public String serviceName;
        public int port;
        public InetAddress[] addresses;
        public Map<String, byte[]> attributes;

        /**
         * Wraps the single host of an NsdServiceInfo in a one-element address array.
         */
        public ServiceInfo(NsdServiceInfo info) {
            this(info.getServiceType(), info.getServiceName(), info.getPort(),
                    new InetAddress[] { info.getHost() }, info.getAttributes());
        }

        /**
         * Type loses a trailing dot and name a 12-character prefix before '@'; properties are
         * copied into a new map, and null yields an empty one, so attributes starts non-null.
         */
        public ServiceInfo(String type, String name, int port, InetAddress[] addresses,
                           Map<String, byte[]> properties) {
            serviceType = stripTrailingDot(type);
            serviceName = stripAddressPrefix(name);
            this.port = port;
            this.addresses = addresses;

            if (properties != null)
                attributes = new HashMap<>(properties);
            else
                attributes = new HashMap<>();
        }

        /**
         * Builds from a JmDNS ServiceEvent and rejects events without addresses, because equals
         * matches on them; properties whose bytes are null are skipped.
         */
        public static ServiceInfo fromMessage(ServiceEvent response) {
            javax.jmdns.ServiceInfo serviceDescriptor = response.getInfo();
            String type = response.getType();
            String name = serviceDescriptor.getName();
            int port = serviceDescriptor.getPort();
            InetAddress[] addresses = serviceDescriptor.getInetAddresses();

            if (addresses == null || addresses.length == 0)
                throw new IllegalArgumentException("no address");

            Map<String, byte[]> attributes = new HashMap<>();

            for (Enumeration<String> e = serviceDescriptor.getPropertyNames(); e.hasMoreElements();) {
                String attrName = e.nextElement();
                byte[] data = serviceDescriptor.getPropertyBytes(attrName);

                if (data != null)
                    attributes.put(attrName, data);
            }

            return new ServiceInfo(type, name, port, addresses, attributes);
        }

        /**
         * Example: "_ipp._tcp.local." becomes "_ipp._tcp.local", and "." becomes "".
         */
        private static String stripTrailingDot(String s) {
            if (!s.endsWith(".")) {
                return s;
            }

            int l = s.length();

            return (l > 1) ? s.substring(0, l - 1) : "";
        }

        /**
         * Example: "._ipp._tcp" becomes "_ipp._tcp", and "." becomes "".
         */
        private static String stripLeadingDot(String s) {
            if (!s.startsWith(".")) {
                return s;
            }

            return (s.length() > 1) ? s.substring(1) : "";
        }

        /**
         * Removes the six characters of ".local": "_ipp._tcp.local" becomes "_ipp._tcp".
         */
        private static String stripLocalSuffix(String s) {
            if (!s.endsWith(".local")) {
                return s;
            }

            return s.substring(0, s.length() - 6);
        }

        /**
         * Example: "0123456789AB@Printer" becomes "Printer"; a name whose first '@' is elsewhere,
         * or that has none, comes back unchanged.
         */
        private static String stripAddressPrefix(String s) {
            // Drop a 12-character prefix that is followed by '@'
            int idx = s.indexOf("@");
            if (idx == 12 && s.length() > idx) {
                return s.substring(idx + 1);
            } else {
                return s;
            }
        }

        /**
         * Only an equal service (overlapping address, same port, matching type) may update this
         * one, and the name is always replaced, so a renamed instance keeps its identity.
         */
        public void update(ServiceInfo received) {
            if (!equals(received)) {
                throw new IllegalStateException("invalid update info");
            }

            serviceName = received.serviceName;

            // replace attributes if the update carries any
            if (received.attributes.size() > 0) {
                attributes.clear();
                attributes.putAll(received.attributes);
            }
        }

        /**
         * Both sides drop dots and ".local" in different orders; e.g. own "_ipp._tcp.local" and
         * argument "_ipp._tcp.local." both reduce to "_ipp._tcp".
         */
        public boolean matchesType(String type) {
            return stripLocalSuffix(stripLeadingDot(serviceType)).equals(
                    stripLeadingDot(stripLocalSuffix(stripTrailingDot(type))));
        }

        /**
         * Returns the value decoded as UTF-8, "" for a boolean TXT key, and null when the key is
         * absent or decoding fails.
         */
        public String getAttribute(String key) {
            String result = null;

            if (attributes != null) {
                byte[] data = attributes.get(key);

                if (data != null) {
                    try {
                        result = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.e("ZeroConfBrowser", "encoding error", e);
                    }
                }
            }

            return result;
        }

        /**
         * Two records of one instance match when any of the other's addresses appears here, even
         * if their lists differ otherwise; the receiver's contains checks and removeRequest's
         * remove rely on this.
         */
        @Override
        public final boolean equals(Object o) {
            if (o instanceof ServiceInfo) {
                ServiceInfo info = (ServiceInfo)o;
                List<InetAddress> whitelist = Arrays.asList(addresses);
                boolean addressFound = false;

                for (InetAddress a : info.addresses) {
                    if (whitelist.contains(a)) {
                        addressFound = true;
                        break;
                    }
                }

                return addressFound &&
                        this.port == info.port &&
                        matchesType(info.serviceType);
            }

            return false;
        }

        @Override
        public final String toString() {
            StringBuilder propertiesBuilder = new StringBuilder();

            if (attributes != null) {
                for (String name : attributes.keySet()) {
                    byte[] value = attributes.get(name);

                    if (value != null) {
                        try {
                            propertiesBuilder.append(String.format(
                                    "%s=%s, ", name, new String(value, "UTF-8")));
                        } catch (UnsupportedEncodingException e) {
                            Log.e("ZeroConfBrowser", "encoding error", e);
                        }
                    }
                }
            }

            // Drops the ", " after the last entry; with no entries the length stays 0.
            int pl = propertiesBuilder.length();

            propertiesBuilder.setLength(pl > 1? pl - 2 : 0);

            return String.format("ServiceInfo type=[%s] name=[%s] port=%d addresses=%s properties={ %s }",
                    serviceType, serviceName, port, Arrays.toString(addresses),
                    propertiesBuilder.toString());
        }
    }

    /**
     * One listener's interest in one type. The no-argument Handler binds to the constructing
     * thread's Looper and throws on a thread without one, so browse must run on a Looper thread.
     */
    static class BrowseRequest {
        protected String type;
        protected ServiceListener listener;
        protected Handler handler;
        /**
         * Services already delivered to this request, so each one is announced to its listener at
         * most once.
         */
        protected ArrayList<ServiceInfo> services;

        public BrowseRequest(String type, ServiceListener listener) {
            this.type = type;
            this.listener = listener;

            handler = new Handler();
            services = new ArrayList<>();

            // Only a trailing dot is removed and "." stays as it is; the receiver compares type
            // with String.equals against the text after the instance label of the SRV name, e.g.
            // "_ipp._tcp.local".
            if (this.type.length() > 1 && this.type.endsWith("."))
                this.type = this.type.substring(0, this.type.length() - 1);
        }

        @Override
        public final boolean equals(Object o) {
            boolean result = false;

            if (o instanceof BrowseRequest) {
                BrowseRequest e = (BrowseRequest)o;

                // Handler and services are ignored, so browse treats the same type with the same
                // listener as a duplicate.
                result = type.equals(e.type) && listener.equals(e.listener);
            }

            return result;
        }
    }

    /**
     * requests and services are locked on themselves, while lock guards socket, receiverThread and
     * queryThread.
     */
    private ArrayList<BrowseRequest> requests = new ArrayList<>();
    /**
     * Every service found for any request; browse uses it to answer a new request at once, without
     * querying.
     */
    private ArrayList<ServiceInfo> services = new ArrayList<>();
    private InetSocketAddress multicastAddress = null;
    private DatagramSocket socket = null;
    private Thread receiverThread = null;
    private Thread queryThread = null;
    private Random random = null;
    private Object lock = new Object();

    /**
     * Receive loop that runs until it is interrupted, until no socket is bound, or until a receive
     * times out.
     */
    private Runnable receiver = new Runnable() {
        @Override
        public void run() {
            // DatagramPacket drops any bytes of a datagram beyond this buffer.
            byte[] buffer = new byte[8972];
            Thread t = Thread.currentThread();
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            while (!t.isInterrupted()) {
                // receive shrinks the packet length to each datagram, and the PTR branch swaps in
                // a reply array, so both are reset before every receive.
                packet.setData(buffer, 0, buffer.length);

                try {
                    DatagramSocket readSocket;

                    // Only the reference is read under lock, so the blocking receive does not hold
                    // lock; if bindSocket closes this socket, receive throws, the error is logged,
                    // and the next pass picks up the new socket or stops.
                    synchronized(lock) {
                        readSocket = socket;
                    }

                    if (readSocket != null) {
                        readSocket.receive(packet);
                        DnsMessage message = DnsMessage.parse(buffer);
                        DnsQuestion[] questions = message.getQuestions();

                        // Messages with zero or several questions are only logged.
                        if (questions.length == 1) {
                            if (questions[0].getType() == DnsProtocol.DnsType.PTR) {
                                // Ask for all records of every matching service instance
                                for (DnsProtocol response: message.getAnswers()) {
                                    RecordData data = response.getData();

                                    if (data instanceof PtrRecord) {
                                        String type = ((PtrRecord)data).getName();
                                        String requestType = questions[0].getName();

                                        // Example: question "_ipp._tcp.local" and PTR target
                                        // "Printer._ipp._tcp.local" match, so an ANY query for
                                        // that instance is sent.
                                        if (type.endsWith(requestType)) {
                                            DnsQuestion question = new DnsQuestion();
                                            DnsMessage reply = new DnsMessage();

                                            question.setDnsClass(DnsProtocol.DnsClass.IN);
                                            question.setType(DnsProtocol.DnsType.ANY);
                                            question.setName(type);

                                            reply.setQuestions(new DnsQuestion[] { question });
                                            reply.setId(random.nextInt());

                                            byte[] replyBytes = reply.toByteArray();

                                            // The reply reuses the receive packet; its buffer is
                                            // restored at the top of the loop.
                                            packet.setData(replyBytes, 0, replyBytes.length);
                                            packet.setSocketAddress(multicastAddress);

                                            // Sending under lock keeps bindSocket from closing or
                                            // swapping the socket during the send.
                                            synchronized(lock) {
                                                if (socket != null)
                                                    socket.send(packet);
                                                else
                                                    Log.d("ZeroConfBrowser", "no socket for send");
                                            }

                                        } else {
                                            Log.d("ZeroConfBrowser",
                                                String.format("skipping PTR %s (type is not %s)",
                                                type, requestType));
                                        }
                                    }
                                }

                            } else {
                                // SRV, TXT and address records are taken from the answer and
                                // additional sections alike.
                                ArrayList<DnsProtocol> records = new ArrayList<>();

                                records.addAll(Arrays.asList(message.getAnswers()));
                                records.addAll(Arrays.asList(message.getAdditionalRecords()));

                                SrvRecord srvRecord = null;
                                TxtRecord txtRecord = null;
                                String name = null;
                                String type = null;
                                ArrayList<InetAddress> addresses = new ArrayList<>();
                                boolean addressesContainsIpv4 = false;

                                for (DnsProtocol dnsRecord: records) {
                                    RecordData data = dnsRecord.getData();

                                    // Only the first SRV and the first TXT are used, and the SRV
                                    // owner name supplies the instance name; every A and AAAA
                                    // record is collected whichever host it names.
                                    if (srvRecord == null && data instanceof SrvRecord) {
                                        srvRecord = (SrvRecord)data;
                                        name = dnsRecord.getName();
                                    } else if (txtRecord == null && data instanceof TxtRecord) {
                                        txtRecord = (TxtRecord)data;
                                    } else if (data instanceof ARecord ||
                                            data instanceof Ipv6AddressRecord) {
                                        // getByAddress yields an Inet4Address for 4 bytes and an
                                        // Inet6Address for 16; any other length throws
                                        // UnknownHostException, which the outer catch logs,
                                        // dropping the message.
                                        InetAddress address =
                                                InetAddress.getByAddress(data.getRdata());

                                        if (!addressesContainsIpv4) {
                                            addressesContainsIpv4 =
                                                    address instanceof Inet4Address;
                                        }

                                        addresses.add(address);
                                    }
                                }

                                // Split "<instance>.<service type>" at the first dot that
                                // DnsNameCodec did not escape as "\." inside a label
                                if (name != null) {
                                    // "Printer._ipp._tcp.local" gives name "Printer" and type
                                    // "_ipp._tcp.local", "Mr\. X._ipp._tcp.local" name "Mr. X". A
                                    // name without a dot drops the whole reply.
                                    int dot = name.split("(?<!\\\\)\\.", 2)[0].length();

                                    if (dot != -1 && name.length() != dot) {
                                        type = name.substring(dot + 1);
                                        name = name.substring(0, dot).replace("\\.", ".");
                                    } else {
                                        Log.e("ZeroConfBrowser", "invalid srv name: " + name);
                                        type = null;
                                    }
                                }

                                // A service is reported only with an SRV record, a split type and
                                // at least one IPv4 address, so IPv6-only replies are dropped.
                                if (srvRecord != null && type != null && addresses.size() > 0 &&
                                        addressesContainsIpv4) {
                                    // The SRV target host is not used: the port comes from the SRV
                                    // record and the addresses from the collected records.
                                    int port = srvRecord.getPort();
                                    InetAddress[] array = addresses.toArray(new InetAddress[0]);
                                    Map<String, byte[]> attrs = null;

                                    if (txtRecord != null)
                                        attrs = txtRecord.getAttributes();

                                    ServiceInfo service =
                                            new ServiceInfo(type, name, port, array, attrs);

                                    // contains uses ServiceInfo.equals, so a repeat reply for an
                                    // instance with an overlapping address, same port and type is
                                    // not cached twice, and its new name or attributes are not
                                    // applied.
                                    synchronized (services) {
                                        if (!services.contains(service))
                                            services.add(service);
                                    }

                                    // Each request whose type equals the split type exactly gets
                                    // the service once; its listener runs later on the request's
                                    // Handler thread, not on this receiver thread.
                                    synchronized(requests) {
                                        for (final BrowseRequest request: requests) {
                                            if (request.type.equals(type) &&
                                                    !request.services.contains(service)) {
                                                request.services.add(service);

                                                request.handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        request.listener.onServiceAdded(service);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.d("ZeroConfBrowser", "query has unexpected question count");
                        }
                    } else {
                        Log.d("ZeroConfBrowser", "no socket for receive");
                        t.interrupt();
                    }
                } catch (SocketTimeoutException e) {
                    t.interrupt();
                } catch (Exception e) {
                    Log.e("ZeroConfBrowser", "socket error", e);
                }
            }

            // Cleared under lock, so sendQuery sees the receiver as gone and starts a fresh one.
            synchronized(lock) {
                receiverThread = null;
            }
        }
    };

    /**
     * Uses SHA1PRNG when a provider offers it and the default SecureRandom otherwise; it only
     * supplies query ids.
     */
    public MdnsServiceBrowser() {
        // The system properties mdns.group and mdns.port point a run at a responder elsewhere,
        // such as 127.0.0.1.
        multicastAddress = new InetSocketAddress(System.getProperty("mdns.group", "224.0.0.251"),
                Integer.getInteger("mdns.port", 5353));

        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            random = new SecureRandom();
        }
    }

    /**
     * Sends one PTR query per distinct type even when several listeners ask for it, and a failed
     * send for one type is logged while the rest still go out. Example: types a, a, b send two
     * queries.
     */
    private void executeQueries(BrowseRequest[] requestsCopy) {
        ArrayList<String> queried = new ArrayList<>();

        for (BrowseRequest r: requestsCopy) {
            try {
                if (!queried.contains(r.type)) {
                    queried.add(r.type);
                    sendQuery(r);
                }
            } catch (Exception e) {
                Log.e("ZeroConfBrowser", "executeQuery error", e);
            }
        }
    }

    /**
     * Removes by type and listener. The services delivered to r leave the shared cache only when
     * no other request for that type remains, so other listeners can still get them from browse.
     * Returns false when r was not registered.
     */
    private boolean removeRequest(BrowseRequest r) {
        boolean removed = false;
        boolean typeStillExists = false;

        synchronized(requests) {
            if (requests.contains(r)) {
                requests.remove(r);
                removed = true;

                for (BrowseRequest r2: requests) {
                    if (r2.type.equals(r.type)) {
                        typeStillExists = true;
                        break;
                    }
                }
            } else {
                Log.d("ZeroConfBrowser", "listener " + r.listener + " for type " + r.type +
                    " does not exist");
            }
        }

        if (!typeStillExists && removed) {
            synchronized(services) {
                for (ServiceInfo s: r.services) {
                    services.remove(s);
                }
            }
        }

        if (removed)
            r.services.clear();

        return removed;
    }

    /**
     * Builds a one-question PTR query of class IN for r.type and sends it to the group. The first
     * send with no receiver running starts one, and without a socket nothing is sent. Send errors
     * propagate to executeQueries.
     */
    private void sendQuery(BrowseRequest r) throws IOException {
        DnsQuestion question = new DnsQuestion();
        DnsMessage message = new DnsMessage();

        question.setDnsClass(DnsProtocol.DnsClass.IN);
        question.setType(DnsProtocol.DnsType.PTR);
        question.setName(r.type);

        message.setQuestions(new DnsQuestion[] { question });
        message.setId(random.nextInt());

        byte[] bytes = message.toByteArray();
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length);

        packet.setSocketAddress(multicastAddress);

        synchronized(lock) {
            if (socket != null) {
                socket.send(packet);

                if (receiverThread == null) {
                    receiverThread = new Thread(receiver);
                    receiverThread.start();
                }
            } else {
                Log.d("ZeroConfBrowser", "no socket for send");
            }
        }
    }

    /**
     * Iterates a snapshot because removeRequest changes the list; removeRequest locks requests
     * again, which the reentrant monitor allows. Returns how many requests were removed.
     */
    public int removeAllRequests() {
        int count = 0;

        synchronized(requests) {
            for (BrowseRequest request: requests.toArray(new BrowseRequest[0]))
                 if (removeRequest(request))
                    count++;
        }

        return count;
    }

    /**
     * Registers one request per type for listener and returns how many were new; a duplicate pair
     * is logged and not counted. Cached services of exactly that type are posted at once, and such
     * a request skips its query.
     */
    public int browse(String[] types, ServiceListener listener) {
        int requestCount = 0;
        final ArrayList<BrowseRequest> pending = new ArrayList<>();

        for (String t: types) {
            final BrowseRequest request = new BrowseRequest(t, listener);

            synchronized(requests) {
                if (!requests.contains(request)) {
                    requests.add(request);

                    // Example: browse(["_ipp._tcp.local."], l) with one cached "_ipp._tcp.local"
                    // service posts it to l, sends no query and returns 1.
                    boolean found = false;

                    synchronized(services) {
                        for (final ServiceInfo s: services) {
                            if (s.serviceType.equals(request.type)) {
                                request.services.add(s);

                                request.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        request.listener.onServiceAdded(s);
                                    }
                                });

                                found = true;
                            }
                        }
                    }

                    if (!found)
                        pending.add(request);

                    requestCount++;

                } else {
                    Log.d("ZeroConfBrowser", "listener " + listener + " for type " + t +
                            " already added");
                }
            }
        }

        // Queries go out on a new thread; with no socket bound, the pending requests wait for the
        // query thread that bindSocket starts.
        if (pending.size() > 0) {
            synchronized(lock) {
                if (socket != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                executeQueries(pending.toArray(new BrowseRequest[0]));
                            } catch (Exception e) {
                                Log.e("ZeroConfBrowser", "executeQuery error", e);
                            }
                        }
                    }).start();
                }
            }
        }

        return requestCount;
    }

    /**
     * A null address closes any socket and returns true, the current address keeps the socket, and
     * any other address closes it and binds a new one. Returns false only when no port in the
     * search range could be bound.
     */
    public boolean bindSocket(InetAddress address) {
        synchronized (lock) {
            if (socket != null) {
                if (address == null || !address.equals(socket.getLocalAddress())) {
                    socket.close();
                    socket = null;
                } else {
                    Log.d("ZeroConfBrowser", "already bound to " + address);
                    return true;
                }
            }

            if (address == null)
                return true;

            int port = 7000;

            // Find the first free port from 7000 upwards
            do {
                try {
                    socket = new DatagramSocket(port, address);
                } catch (Exception e) {
                    port++; // Try the next port
                }
            } while (socket == null && port < 65000);

            if (socket != null) {
                try {
                    // This timeout is what stops the receiver after 5 seconds without a datagram.
                    socket.setSoTimeout(5000);
                } catch (SocketException e) {
                    Log.e("ZeroConfBrowser", "set timeout error", e);
                }

                // Re-sends queries for all registered requests, including those browse left
                // pending while unbound.
                startQueryThread();
                return true;
            }
        }

        return false;
    }

    /**
     * Starts at most one query thread at a time; while one runs, further calls do nothing, so it
     * may miss requests added after its snapshot.
     */
    public void startQueryThread() {
        synchronized (lock) {
            if (queryThread == null) {
                queryThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BrowseRequest[] requestsCopy;

                        synchronized (requests) {
                            requestsCopy = requests.toArray(new BrowseRequest[0]);
                        }

                        executeQueries(requestsCopy);

                        synchronized (lock) {
                            queryThread = null;
                        }
                    }
                });

                queryThread.start();
            }
        }
    }

    /**
     * Returns false when no socket is bound or when address is null.
     */
    public boolean isBoundTo(InetAddress address) {
        boolean result = false;

        synchronized(lock) {
            if (socket != null && address != null)
                result = address.equals(socket.getLocalAddress());
        }

        return result;
    }
}
