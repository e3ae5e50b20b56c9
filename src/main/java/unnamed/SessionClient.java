/*
 * Drives one RTSP control session with a receiver. prepareConnection opens the socket. Each verb
 * method, and post for pairing, calls send, which may retry once with credentials and then checks
 * the status. send in turn calls exchange, which writes the request and parses the reply. The
 * socket, streams, CSeq counter, sticky headers, token and last challenge are shared by all
 * requests and touched under the object's lock. Every verb except OPTIONS and the pairing POSTs
 * addresses host, so setHost comes before them. exchangeKeys runs before handshake, which needs
 * the key it returns.
 */
package unnamed;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTSP connection to one receiver, found as a service with its address, port and TXT record.
 * Requests go one at a time over one TCP connection, each with its CSeq, the sticky headers set
 * with setExtraParam and, once a password (setToken) met a 401 challenge, an Authorization header.
 * A reply other than 200 throws SecureApiClient.ResponseException; I/O errors are thrown as
 * UncheckedIOException.
 *
 * <p>Pairing (exchangeKeys, then handshake) runs over the same connection with POST requests whose
 * bodies, like GET_PARAMETER and SET_PARAMETER text, are "key: value" lines with hex values:
 * /pair-pin-start makes the receiver show its PIN; /pair-setup-pin is SRP-6a on the PIN (user =
 * the client id, 2048-bit group of RFC 5054, SHA-1) and then the long-term public keys are traded,
 * each with an HMAC-SHA256 under H(S); /pair-verify proves both keys by ECDSA signatures over the
 * two sides' random nonces.
 */
public class SessionClient {
	protected static final String TRANSPORT_HEADER = "Transport";

	private static final String AUTH_USER = "AirPlay";
	/**
	 * N and g of the pairing group, with SHA-1 as its hash; k, u, x, the proofs and the session
	 * key all hash through PAIRING_GROUP.H.
	 */
	private static final SrpParameters PAIRING_GROUP = new SrpParameters(new BigInteger(
			"AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E075"
			+ "7767A13DD52312AB4B03310DCD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FA"
			+ "AAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773B"
			+ "CA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D5EA7"
			+ "7A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3"
			+ "A8D0C38271AE35F8E9DBFBB694B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4A"
			+ "FF73", 16), BigInteger.valueOf(2), "SHA-1");

	/**
	 * The address actually used, set only after a connect succeeds and kept after disconnect.
	 */
	protected InetAddress connectedAddress = null;

	private final MdnsServiceBrowser.ServiceInfo serviceInfo;
	/**
	 * Insertion-ordered, so sticky headers go out in the order they were first set; setting an
	 * existing header again keeps its place.
	 */
	private final Map<String, String> extraParams = new LinkedHashMap<String, String>();
	private Socket socket = null;
	private InputStream input = null;
	private OutputStream output = null;
	/**
	 * Read only by prepareConnection, for the connect and as the read timeout, so a change takes
	 * effect on the next connection.
	 */
	private int timeout = 10000;
	/**
	 * exchange pre-increments, so the first request on a connection carries CSeq 1 and a 401 retry
	 * takes the next number; prepareConnection resets it.
	 */
	private int sequence = 0;
	private String host = null;
	private String token = null;
	/**
	 * Once set it stays, so every later request carries Authorization while a token is set, not
	 * only the retried one.
	 */
	private AuthChallenge challenge = null;

	public SessionClient(MdnsServiceBrowser.ServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	/**
	 * Encodes one header line of a request, such as the challenge that asks a receiver to prove
	 * its key.
	 */
	public static class Crypto {
		/**
		 * E.g. encode("Transport", "RTP/AVP") gives "Transport: RTP/AVP" and CRLF; results can be
		 * joined, since exchange writes them after its own headers.
		 */
		public static byte[] encode(String header, String value) {
			return (header + ": " + value + "\r\n").getBytes(StandardCharsets.UTF_8);
		}
	}

	/**
	 * A reply: its status, its headers (names matched without case) and its body.
	 */
	public static class Response {
		public final int status;
		public byte[] body = new byte[0];
		/**
		 * Keys are lower-cased by exchange; a repeated header keeps its last value.
		 */
		private final Map<String, String> headers = new HashMap<String, String>();

		Response(int status) {
			this.status = status;
		}

		public boolean hasHeader(String name) {
			return headers.containsKey(name.toLowerCase(Locale.US));
		}

		public String getHeader(String name) {
			return headers.get(name.toLowerCase(Locale.US));
		}
	}

	/**
	 * Milliseconds to wait for the connection and for each reply.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void connect(int timeout) {
		// The timeout is set first so the connect uses it; when a connection is already open
		// nothing else changes.
		setTimeout(timeout);
		prepareConnection();
	}

	/**
	 * Opens the TCP connection to the receiver unless it is open; an IPv4 address is preferred.
	 */
	public synchronized void prepareConnection() {
		if (socket != null) {
			return;
		}

		InetAddress address = serviceInfo.addresses[0];
		for (InetAddress candidate : serviceInfo.addresses) {
			if (candidate instanceof Inet4Address) {
				address = candidate;
				break;
			}
		}

		Socket connection = new Socket();
		try {
			connection.connect(new InetSocketAddress(address, serviceInfo.port), timeout);
			connection.setSoTimeout(timeout);
			connection.setTcpNoDelay(true);
			input = new BufferedInputStream(connection.getInputStream());
			output = connection.getOutputStream();
		} catch (IOException e) {
			// Closes the half-made socket; the fields stay as they were, so socket is still null
			// and a later call tries afresh.
			IoUtils.close(connection);
			throw new UncheckedIOException(e);
		}
		// Assigned only after every step succeeded, so isSessionOpen being true means the streams
		// are ready.
		socket = connection;
		connectedAddress = address;
		sequence = 0;
	}

	public synchronized boolean isSessionOpen() {
		return socket != null;
	}

	public synchronized void disconnect() {
		// Token, challenge and sticky headers survive, so a reconnect sends them again.
		if (socket != null) {
			IoUtils.close(socket);
			socket = null;
		}
	}

	/**
	 * A value of the receiver's TXT record, or null.
	 */
	public String getProperty(String key) {
		return serviceInfo.getAttribute(key);
	}

	/**
	 * The URL requests of the session go to; OPTIONS always goes to "*".
	 */
	public void setHost(String url) {
		host = url;
	}

	/**
	 * A header sent with every later request; null removes it.
	 */
	public synchronized void setExtraParam(String header, String value) {
		if (value != null) {
			extraParams.put(header, value);
		} else {
			extraParams.remove(header);
		}
	}

	/**
	 * The password answered to the receiver's authentication challenge.
	 */
	public synchronized void setToken(String token) {
		this.token = token;
	}

	/**
	 * OPTIONS with the given header lines.
	 */
	public Response options(byte[] headers) {
		// The bytes go after the standard header lines, so each line must already end in CRLF, as
		// Crypto.encode output does.
		return send("OPTIONS", "*", headers, null, null);
	}

	public void sendKeepAlive() {
		send("OPTIONS", "*", null, null, null);
	}

	/**
	 * ANNOUNCE of the stream's session description.
	 */
	public void announce(String sdp) {
		// Content-Length counts the UTF-8 bytes, not the characters, of the description.
		send("ANNOUNCE", host, null, "application/sdp", sdp.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * SETUP with the client's transport; the reply names the receiver's ports.
	 */
	public Response setup(String transport) {
		return send("SETUP", host, Crypto.encode(TRANSPORT_HEADER, transport), null, null);
	}

	/**
	 * RECORD: the stream starts with this sequence number and RTP time.
	 */
	public void record(int seq, long rtptime) {
		// rtptime is masked to 32 bits: -1 is sent as 4294967295 and 4294967296 as 0.
		send("RECORD", host, rtpInfo(seq, rtptime), null, null);
	}

	/**
	 * FLUSH of what the receiver holds from this sequence number and RTP time on.
	 */
	public void flush(int seq, long rtptime) {
		send("FLUSH", host, rtpInfo(seq, rtptime), null, null);
	}

	/**
	 * TEARDOWN of the session.
	 */
	public void teardown() {
		send("TEARDOWN", host, null, null, null);
	}

	/**
	 * SET_PARAMETER of one text parameter.
	 */
	public void setParameter(String key, String value) {
		// The value is sent as given, so setParameter("k", "-20.5") sends the body "k: -20.5" and
		// CRLF.
		send("SET_PARAMETER", host, null, "text/parameters", (key + ": " + value + "\r\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * GET_PARAMETER of one text parameter; its value, or null when the reply lacks it.
	 */
	public String getParameter(String key) {
		// The request body names only the key; the reply's "key: value" lines go through
		// parameters.
		Response response = send("GET_PARAMETER", host, null, "text/parameters", (key + "\r\n").getBytes(StandardCharsets.UTF_8));
		return parameters(response.body).get(key);
	}

	/**
	 * SET_PARAMETER of a body of the given type, for the audio at this RTP time.
	 */
	public void upload(long rtptime, byte[] body, String contentType) {
		send("SET_PARAMETER", host, Crypto.encode("RTP-Info", "rtptime=" + (rtptime & 0xFFFFFFFFL)), contentType, body);
	}

	/**
	 * Pairs with the PIN the receiver shows: the SRP exchange on the PIN proves both sides know
	 * it, then the long-term public keys are traded. Returns the receiver's public key.
	 */
	public byte[] exchangeKeys(SecureApiClient.SessionCredentials credentials, String pin) throws GeneralSecurityException {
		SrpHelper srp = new SrpHelper();
		MessageDigest digest = MessageDigest.getInstance(PAIRING_GROUP.H);
		BigInteger N = PAIRING_GROUP.N;
		BigInteger g = PAIRING_GROUP.g;

		// Makes the receiver show its PIN; the reply body is unused, and a status other than 200
		// throws.
		send("POST", "/pair-pin-start", null, null, null);
		// Step one sends the client id; the reply gives the salt and the receiver's public value
		// pk, both in hex.
		Map<String, String> reply = post("/pair-setup-pin", "user", credentials.id);
		byte[] salt = hexToBytes(reply.get("salt"));
		BigInteger B = BigIntegers.fromUnsignedByteArray(hexToBytes(reply.get("pk")));
		// A B that fails the check ends pairing with status -1 before any secret is computed.
		if (! srp.isNotMultipleOf(N, B)) {
			throw new SecureApiClient.ResponseException(-1, "bad public value");
		}

		// The SRP-6a values, named as in that protocol; x hashes the id, a colon and the PIN under
		// the salt, e.g. id AB12 and PIN 1234 give the text AB12:1234.
		BigInteger a = srp.randomPrivateValue(N, srp.random);
		BigInteger A = srp.modPow(N, g, a);
		BigInteger k = srp.hashPair(digest, N, g);
		BigInteger u = srp.hashWithPadding(digest, N, A, B);
		BigInteger x = srp.hashNested(digest, salt, (credentials.id + ":" + pin).getBytes(StandardCharsets.UTF_8));
		BigInteger S = srp.computeClientSecret(N, g, k, x, u, a, B);
		BigInteger M1 = srp.hashSequence(digest, A, B, S);

		// Step two sends A and M1 as unsigned big-endian hex with no sign byte; the receiver's
		// proof must equal the hash of A, M1 and S.
		reply = post("/pair-setup-pin", "pk", toHex(BigIntegers.asUnsignedByteArray(A)), "proof", toHex(BigIntegers.asUnsignedByteArray(M1)));
		// Compared as numbers, so leading zero bytes in the received hex don't matter.
		if (! srp.hashTriple(digest, A, M1, S).equals(BigIntegers.fromUnsignedByteArray(hexToBytes(reply.get("proof"))))) {
			throw new SecureApiClient.ResponseException(-1, "receiver proof mismatch");
		}

		// H(S), 20 bytes with SHA-1, keys the HMAC tags of both long-term keys.
		byte[] sessionKey = digest.digest(BigIntegers.asUnsignedByteArray(S));
		byte[] publicKey = credentials.getPublicKey();
		// Step three trades long-term keys; the receiver's tag must be the HMAC of its key bytes
		// exactly as received.
		reply = post("/pair-setup-pin", "epk", toHex(publicKey), "authTag", toHex(hmac(sessionKey, publicKey)));
		byte[] deviceKey = hexToBytes(reply.get("epk"));
		if (! Arrays.equals(hmac(sessionKey, deviceKey), hexToBytes(reply.get("authTag")))) {
			throw new SecureApiClient.ResponseException(-1, "receiver key not authenticated");
		}

		return deviceKey;
	}

	/**
	 * Verifies the pairing: the receiver signs both nonces with the key given (the one paired
	 * with), and the client signs them with its own.
	 */
	public void handshake(SecureApiClient.SessionCredentials credentials, byte[] deviceKey) throws GeneralSecurityException {
		// Fresh on each call, so every verification signs new data.
		byte[] nonce = new byte[16];
		new java.security.SecureRandom().nextBytes(nonce);

		// The receiver answers with its own nonce and a signature over the client nonce followed
		// by its nonce.
		Map<String, String> reply = post("/pair-verify", "user", credentials.id, "nonce", toHex(nonce));
		byte[] deviceNonce = hexToBytes(reply.get("nonce"));

		Signature signature = Signature.getInstance("SHA256withECDSA");
		// deviceKey is read as an X.509-encoded EC public key; other bytes throw.
		signature.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(deviceKey)));
		signature.update(nonce);
		signature.update(deviceNonce);
		if (! signature.verify(hexToBytes(reply.get("signature")))) {
			throw new SecureApiClient.ResponseException(-1, "receiver signature mismatch");
		}

		// The client signs the nonces in the other order, receiver nonce first, so the two signed
		// messages are laid out differently.
		byte[] signed = new byte[deviceNonce.length + nonce.length];
		System.arraycopy(deviceNonce, 0, signed, 0, deviceNonce.length);
		System.arraycopy(nonce, 0, signed, deviceNonce.length, nonce.length);
		post("/pair-verify", "signature", toHex(credentials.sign(signed)));
	}

	public static String toHex(byte[] bytes) {
		// Lower-case, two digits per byte with a leading zero kept: 0x0A gives 0a and -1 gives ff;
		// the mask drops the sign bits that >> brings in.
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return builder.toString();
	}

	public static byte[] hexToBytes(String hex) {
		// Two hex digits per byte in either case: ff parses to 255, and the cast makes it -1.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static byte[] rtpInfo(int seq, long rtptime) {
		// E.g. seq 5 and rtptime 4294967312 give "RTP-Info: seq=5;rtptime=16".
		return Crypto.encode("RTP-Info", "seq=" + seq + ";rtptime=" + (rtptime & 0xFFFFFFFFL));
	}

	private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}

	// "key: value" lines; a line without ": " is left out.
	private static Map<String, String> parameters(byte[] body) {
		Map<String, String> result = new HashMap<String, String>();
		for (String line : new String(body, StandardCharsets.UTF_8).split("\r?\n")) {
			int index = line.indexOf(": ");
			// index > 0 also drops a line whose key would be empty; the value is trimmed but the
			// key is not, and a repeated key keeps its last value.
			if (index > 0) {
				result.put(line.substring(0, index), line.substring(index + 2).trim());
			}
		}
		return result;
	}

	private Map<String, String> post(String path, String... keysAndValues) {
		StringBuilder body = new StringBuilder();
		// keysAndValues alternate key and value, e.g. ("user", "AB") builds "user: AB" and CRLF;
		// an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.append(keysAndValues[i]).append(": ").append(keysAndValues[i + 1]).append("\r\n");
		}
		return parameters(send("POST", path, null, "text/parameters", body.toString().getBytes(StandardCharsets.UTF_8)).body);
	}

	/**
	 * One request and its reply. A 401 is answered once with the password, when one is set.
	 */
	private synchronized Response send(String method, String uri, byte[] headers, String contentType, byte[] body) {
		if (socket == null) {
			throw new IllegalStateException("not connected");
		}

		try {
			Response response = exchange(method, uri, headers, contentType, body);
			// Retries only when a token is set and the 401 names a challenge; the stored challenge
			// makes exchange add Authorization, and a second 401 falls through and throws.
			if (response.status == 401 && token != null && response.hasHeader("WWW-Authenticate")) {
				challenge = new AuthChallenge(response.getHeader("WWW-Authenticate"));
				response = exchange(method, uri, headers, contentType, body);
			}
			// Any other status, including other 2xx codes, throws with the method and URI.
			if (response.status != 200) {
				throw new SecureApiClient.ResponseException(response.status, method + " " + uri);
			}
			return response;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private Response exchange(String method, String uri, byte[] headers, String contentType, byte[] body)
			throws IOException, GeneralSecurityException {
		StringBuilder head = new StringBuilder();
		head.append(method).append(' ').append(uri).append(" RTSP/1.0\r\n");
		head.append("CSeq: ").append(++sequence).append("\r\n");
		for (Map.Entry<String, String> entry : extraParams.entrySet()) {
			head.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
		}
		if (challenge != null && token != null) {
			head.append("Authorization: ").append(authorization(method, uri)).append("\r\n");
		}
		if (body != null) {
			head.append("Content-Type: ").append(contentType).append("\r\n");
			head.append("Content-Length: ").append(body.length).append("\r\n");
		}

		// The head, the caller's header lines, the blank line and the body go out in one write.
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(head.toString().getBytes(StandardCharsets.UTF_8));
		if (headers != null) {
			request.write(headers);
		}
		request.write('\r');
		request.write('\n');
		if (body != null) {
			request.write(body);
		}
		output.write(request.toByteArray());
		output.flush();

		// E.g. "RTSP/1.0 200 OK" splits into three parts and status[1] is 200; a reason phrase
		// with spaces stays whole in the third.
		String[] status = readLine().split(" ", 3);
		Response response = new Response(Integer.parseInt(status[1]));
		// Header lines run until the empty line; a line with no ':', or one starting with it, is
		// skipped.
		for (String line = readLine(); ! line.isEmpty(); line = readLine()) {
			int index = line.indexOf(':');
			if (index > 0) {
				response.headers.put(line.substring(0, index).trim().toLowerCase(Locale.US), line.substring(index + 1).trim());
			}
		}
		if (response.hasHeader("Content-Length")) {
			response.body = new byte[Integer.parseInt(response.getHeader("Content-Length"))];
			// read may return fewer bytes than asked, so it loops until the body is full; the
			// socket's timeout bounds each wait.
			for (int read = 0; read < response.body.length; ) {
				int count = input.read(response.body, read, response.body.length - read);
				if (count < 0) {
					throw new EOFException("connection closed");
				}
				read += count;
			}
		}
		return response;
	}

	// Basic, or Digest (RFC 2617 without qop) of the challenge's realm and nonce.
	private String authorization(String method, String uri) throws GeneralSecurityException {
		if (! challenge.isDigest()) {
			// Basic is the Base64 of AUTH_USER, a colon and the token.
			return "Basic " + Base64.encodeToString((AUTH_USER + ":" + token).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		}
		String realm = challenge.getRealm();
		String nonce = challenge.getNonce();
		// HA1 = MD5(user:realm:password), HA2 = MD5(method:uri) and response = MD5(HA1:nonce:HA2),
		// each as lower-case hex from toHex.
		String ha1 = md5(AUTH_USER + ":" + realm + ":" + token);
		String ha2 = md5(method + ":" + uri);
		return "Digest username=\"" + AUTH_USER + "\", realm=\"" + realm + "\", nonce=\"" + nonce
				+ "\", uri=\"" + uri + "\", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
	}

	private static String md5(String text) throws GeneralSecurityException {
		return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Reads byte by byte up to '\n' and drops every '\r', not only a trailing one; end of
		// stream before '\n' throws even after partial data.
		for (int c = input.read(); c != '\n'; c = input.read()) {
			if (c < 0) {
				throw new EOFException("connection closed");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}
}
