/*
 * Drives a UDP media-streaming session on top of SessionClient's request methods. connect sends a
 * random key through options and announces a session description. It then runs setup, reads the
 * peer's ports from the reply and opens a datagram socket, after which audio packets, volume,
 * timestamps, metadata and images can be sent. The audio socket doubles as the connected flag:
 * ensureConnected guards each sending method, and reset clears the socket, host, session params
 * and peer addresses. setLocalPorts must be called before connect, and setCredentials before
 * connect when key material should be announced. The named string constants are rebuilt from one
 * byte table by decodeString.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class UdpSessionClient extends SessionClient {
	/**
	 * Source for every decoded string. Each output byte mixes a table byte with the one before it,
	 * so changing one byte alters the character at that position and the next one, possibly across
	 * two neighbouring strings.
	 */
	private static final byte[] tableBytes = {(byte) 223, (byte) 6, (byte) 219, (byte) 121, (byte) 181, (byte) 110, (byte) 179, (byte) 17, (byte) 201, (byte) 0, (byte) 221, (byte) 107, (byte) 147, (byte) 112, (byte) 148, (byte) 122, (byte) 150, (byte) 104, (byte) 145, (byte) 39, (byte) 195, (byte) 32, (byte) 217, (byte) 49, (byte) 206, (byte) 47, (byte) 199, (byte) 43, (byte) 208, (byte) 56, (byte) 209, (byte) 97, (byte) 220, (byte) 124, (byte) 192, (byte) 118, (byte) 150, (byte) 116, (byte) 157, (byte) 117, (byte) 197, (byte) 58, (byte) 210, (byte) 60, (byte) 222, (byte) 33, (byte) 200, (byte) 126, (byte) 144, (byte) 114, (byte) 145, (byte) 104, (byte) 151, (byte) 117, (byte) 148, (byte) 70, (byte) 187, (byte) 89, (byte) 166, (byte) 95, (byte) 239, (byte) 71, (byte) 174, (byte) 24, (byte) 225, (byte) 5, (byte) 229, (byte) 1, (byte) 226, (byte) 8, (byte) 218, (byte) 39, (byte) 197, (byte) 58, (byte) 195, (byte) 115, (byte) 219, (byte) 50, (byte) 91, (byte) 110, (byte) 0, (byte) 101, (byte) 25, (byte) 97, (byte) 83, (byte) 98, (byte) 92, (byte) 116, (byte) 79, (byte) 114, (byte) 72, (byte) 96, (byte) 88, (byte) 112, (byte) 73, (byte) 119, (byte) 95, (byte) 99, (byte) 91, (byte) 115, (byte) 74, (byte) 114, (byte) 90, (byte) 99, (byte) 95, (byte) 119, (byte) 77, (byte) 101, (byte) 95, (byte) 98, (byte) 95, (byte) 119, (byte) 79, (byte) 103, (byte) 95, (byte) 119, (byte) 75, (byte) 119, (byte) 78, (byte) 118, (byte) 78, (byte) 75, (byte) 73, (byte) 23, (byte) 95, (byte) 6, (byte) 94, (byte) 3, (byte) 14, (byte) 81, (byte) 25, (byte) 71, (byte) 26, (byte) 88, (byte) 27, (byte) 69, (byte) 13, (byte) 0, (byte) 68, (byte) 26, (byte) 23, (byte) 87, (byte) 19, (byte) 77, (byte) 19, (byte) 87, (byte) 20, (byte) 94, (byte) 83, (byte) 17, (byte) 82, (byte) 26, (byte) 23, (byte) 85, (byte) 10, (byte) 7, (byte) 71, (byte) 5, (byte) 90, (byte) 18, (byte) 31, (byte) 66, (byte) 0, (byte) 95, (byte) 6, (byte) 88, (byte) 123, (byte) 78, (byte) 106, (byte) 106, (byte) 85, (byte) 119, (byte) 83, (byte) 112, (byte) 0, (byte) 61, (byte) 24, (byte) 59, (byte) 31, (byte) 111, (byte) 93, (byte) 104, (byte) 24, (byte) 43, (byte) 26, (byte) 38, (byte) 26, (byte) 47, (byte) 27, (byte) 107, (byte) 75, (byte) 105, (byte) 80, (byte) 111, (byte) 77, (byte) 61, (byte) 25, (byte) 38, (byte) 86, (byte) 116, (byte) 65, (byte) 114, (byte) 77, (byte) 111, (byte) 91, (byte) 168, (byte) 102, (byte) 137, (byte) 125, (byte) 130, (byte) 107, (byte) 222, (byte) 117, (byte) 221, (byte) 105, (byte) 197, (byte) 127, (byte) 205, (byte) 26, (byte) 225, (byte) 24, (byte) 235, (byte) 31, (byte) 241, (byte) 4, (byte) 237, (byte) 31, (byte) 190, (byte) 4, (byte) 209, (byte) 24, (byte) 162, (byte) 96, (byte) 218, (byte) 113, (byte) 219, (byte) 111, (byte) 196, (byte) 108, (byte) 216, (byte) 113, (byte) 194, (byte) 114, (byte) 158, (byte) 61, (byte) 159, (byte) 47, (byte) 159, (byte) 43, (byte) 137, (byte) 51, (byte) 135, (byte) 47, (byte) 196, (byte) 48, (byte) 146, (byte) 78, (byte) 149, (byte) 37, (byte) 201, (byte) 121, (byte) 205, (byte) 111, (byte) 215, (byte) 112, (byte) 155, (byte) 111, (byte) 205, (byte) 17, (byte) 202, (byte) 92, (byte) 150, (byte) 19, (byte) 144, (byte) 23, (byte) 141, (byte) 27, (byte) 156, (byte) 81, (byte) 159, (byte) 94, (byte) 137, (byte) 63, (byte) 184, (byte) 63, (byte) 164, (byte) 54, (byte) 141, (byte) 21, (byte) 145, (byte) 21, (byte) 142, (byte) 28, (byte) 152, (byte) 28, (byte) 230, (byte) 27, (byte) 140, (byte) 73, (byte) 216, (byte) 116, (byte) 249, (byte) 111, (byte) 242, (byte) 121, (byte) 161, (byte) 124, (byte) 247, (byte) 47, (byte) 231, (byte) 63, (byte) 142, (byte) 56, (byte) 224, (byte) 81, (byte) 249, (byte) 53, (byte) 237, (byte) 48, (byte) 187, (byte) 78, (byte) 188, (byte) 83, (byte) 168, (byte) 66, (byte) 165, (byte) 68, (byte) 234, (byte) 14, (byte) 225, (byte) 12, (byte) 233, (byte) 71, (byte) 160, (byte) 93, (byte) 243, (byte) 19, (byte) 242, (byte) 8, (byte) 166, (byte) 75, (byte) 170, (byte) 74, (byte) 170, (byte) 65, (byte) 172, (byte) 86, (byte) 189, (byte) 87, (byte) 164, (byte) 65, (byte) 181, (byte) 64, (byte) 176, (byte) 16, (byte) 226, (byte) 7, (byte) 244, (byte) 4, (byte) 235, (byte) 5, (byte) 246, (byte) 19, (byte) 179, (byte) 90, (byte) 169, (byte) 9, (byte) 228, (byte) 13, (byte) 254, (byte) 13, (byte) 228, (byte) 10, (byte) 237, (byte) 77, (byte) 249, (byte) 92, (byte) 249, (byte) 64, (byte) 252, (byte) 74, (byte) 254, (byte) 95, (byte) 227, (byte) 89, (byte) 226, (byte) 24, (byte) 181, (byte) 77, (byte) 252, (byte) 68, (byte) 240, (byte) 85, (byte) 173, (byte) 12, (byte) 184, (byte) 10, (byte) 184, (byte) 8, (byte) 185, (byte) 72, (byte) 233, (byte) 20, (byte) 253, (byte) 5, (byte) 240, (byte) 3, (byte) 191, (byte) 19, (byte) 175, (byte) 97, (byte) 169, (byte) 101, (byte) 214, (byte) 11, (byte) 193, (byte) 13, (byte) 177, (byte) 20, (byte) 190, (byte) 47, (byte) 185, (byte) 221, (byte) 141, (byte) 204, (byte) 128, (byte) 202, (byte) 194, (byte) 173, (byte) 233, (byte) 175, (byte) 225, (byte) 233, (byte) 159, (byte) 206, (byte) 138, (byte) 219, (byte) 139, (byte) 221, (byte) 128, (byte) 208, (byte) 158, (byte) 199, (byte) 154, (byte) 194, (byte) 135, (byte) 155, (byte) 213, (byte) 140, (byte) 211, (byte) 128, (byte) 206, (byte) 150, (byte) 195, (byte) 145, (byte) 202, (byte) 122, (byte) 202, (byte) 122, (byte) 202, (byte) 122, (byte) 202, (byte) 122, (byte) 202, (byte) 122, (byte) 202, (byte) 122, (byte) 202, (byte) 122, (byte) 202, (byte) 122, (byte) 202, (byte) 140, (byte) 251, (byte) 140, (byte) 231, (byte) 133, (byte) 175, (byte) 235, (byte) 132, (byte) 226, (byte) 137, (byte) 226, (byte) 128, (byte) 233, (byte) 137, (byte) 235, (byte) 58, (byte) 196, (byte) 63, (byte) 200, (byte) 52, (byte) 210, (byte) 109, (byte) 182, (byte) 74, (byte) 171, (byte) 77, (byte) 190, (byte) 66, (byte) 179, (byte) 68, (byte) 117, (byte) 26, (byte) 1, (byte) 29, (byte) 111, (byte) 116, (byte) 118, (byte) 16, (byte) 98, (byte) 21, (byte) 52, (byte) 107, (byte) 51, (byte) 136, (byte) 34, (byte) 140, (byte) 49, (byte) 154, (byte) 58, (byte) 130, (byte) 35, (byte) 204, (byte) 102, (byte) 219, (byte) 102, (byte) 198, (byte) 123, (byte) 199, (byte) 74, (byte) 199, (byte) 86, (byte) 206, (byte) 30, (byte) 177, (byte) 41, (byte) 167, (byte) 42, (byte) 184, (byte) 43, (byte) 165, (byte) 61, (byte) 97, (byte) 60, (byte) 122, (byte) 104, (byte) 40, (byte) 127, (byte) 46, (byte) 115, (byte) 51, (byte) 101, (byte) 62, (byte) 98, (byte) 55, (byte) 153, (byte) 3, (byte) 136, (byte) 14, (byte) 142, (byte) 76, (byte) 239, (byte) 97, (byte) 250, (byte) 112, (byte) 241, (byte) 125, (byte) 235, (byte) 92, (byte) 237, (byte) 91, (byte) 238, (byte) 17, (byte) 251, (byte) 17, (byte) 241, (byte) 71, (byte) 173, (byte) 77, (byte) 251, (byte) 208, (byte) 181, (byte) 132, (byte) 136, (byte) 165, (byte) 147, (byte) 174, (byte) 133, (byte) 208, (byte) 130, (byte) 243, (byte) 142, (byte) 242, (byte) 148, (byte) 244, (byte) 137, (byte) 247, (byte) 186, (byte) 216, (byte) 165, (byte) 197, (byte) 163, (byte) 233, (byte) 190, (byte) 237, (byte) 186, (byte) 234, (byte) 179, (byte) 210, (byte) 156, (byte) 205, (byte) 129, (byte) 203, (byte) 221, (byte) 221, (byte) 202, (byte) 217, (byte) 217, (byte) 206, (byte) 244, (byte) 225, (byte) 235, (byte) 252, (byte) 237, (byte) 19, (byte) 233, (byte) 31, (byte) 239, (byte) 29, (byte) 165, (byte) 88, (byte) 191, (byte) 77, (byte) 189, (byte) 74, (byte) 189, (byte) 74, (byte) 189, (byte) 74, (byte) 189, (byte) 74, (byte) 189, (byte) 74, (byte) 189, (byte) 11, (byte) 174, (byte) 5, (byte) 177, (byte) 22, (byte) 158, (byte) 19, (byte) 146, (byte) 24, (byte) 136, (byte) 155, (byte) 155, (byte) 133, (byte) 133, (byte) 133, (byte) 133, (byte) 133, (byte) 133, (byte) 133, (byte) 56, (byte) 204, (byte) 53, (byte) 220, (byte) 37, (byte) 225, (byte) 34, (byte) 156, (byte) 46, (byte) 157, (byte) 46, (byte) 150, (byte) 40, (byte) 129, (byte) 57, (byte) 128, (byte) 136, (byte) 130, (byte) 149, (byte) 138, (byte) 128, (byte) 157, (byte) 150, (byte) 157, (byte) 14, (byte) 171, (byte) 24, (byte) 171, (byte) 2, (byte) 173, (byte) 3, (byte) 197, (byte) 72, (byte) 200, (byte) 117, (byte) 207, (byte) 213, (byte) 214, (byte) 214, (byte) 207, (byte) 206, (byte) 199, (byte) 183, (byte) 198, (byte) 165, (byte) 173, (byte) 176, (byte) 48, (byte) 180, (byte) 55, (byte) 183, (byte) 13, (byte) 182, (byte) 8, (byte) 171, (byte) 114, (byte) 185, (byte) 96, (byte) 170, (byte) 59, (byte) 184, (byte) 41, (byte) 181, (byte) 43, (byte) 172, (byte) 63};
	
	/**
	 * Each constant is rebuilt once at class load from its own offset, length and key into the
	 * shared table.
	 */
	private static final String LOG_TAG = decodeString(645, 10, (byte) -28); //$NON-NLS-1$
	private static final String KEY_STATE = decodeString(205, 37, (byte) -102); //$NON-NLS-1$
	private static final String KEY_RESPONSE_PARAMS = decodeString(422, 17, (byte) 37); //$NON-NLS-1$
	private static final String KEY_SESSION_TOKEN = decodeString(487, 15, (byte) -110); //$NON-NLS-1$
	private static final String KEY_AUTH_KEY = decodeString(472, 15, (byte) 7); //$NON-NLS-1$
	private static final String KEY_AUTH_RESULT = decodeString(529, 14, (byte) -3); //$NON-NLS-1$
	private static final String KEY_VERSION = decodeString(556, 13, (byte) -17); //$NON-NLS-1$
	private static final String KEY_SESSION_ID = decodeString(688, 7, (byte) -64); //$NON-NLS-1$
	private static final String KEY_SEND_PORT = decodeString(614, 11, (byte) 101); //$NON-NLS-1$
	private static final String KEY_RECEIVE_PORT = decodeString(603, 11, (byte) 62); //$NON-NLS-1$
	private static final String KEY_EVENT_PORT = decodeString(591, 12, (byte) 18); //$NON-NLS-1$
	private static final String KEY_VOLUME = decodeString(700, 6, (byte) 108); //$NON-NLS-1$
	
	/**
	 * Tags for sendMetadata's entries; each decodes to four characters, which matters because
	 * buildKeyValue writes keys with no length prefix.
	 */
	private static final String TITLE_KEY = decodeString(711, 4, (byte) -19); //$NON-NLS-1$
	private static final String ARTIST_KEY = decodeString(719, 4, (byte) -72); //$NON-NLS-1$
	private static final String ALBUM_KEY = decodeString(723, 4, (byte) -16); //$NON-NLS-1$
	private static final String COMMAND_NAME = decodeString(715, 4, (byte) -41); //$NON-NLS-1$
	
	/**
	 * Defaults to 0 and is overwritten from the setup response only when it carries the version
	 * header; reset does not clear it.
	 */
	private int protocolVersion = 0;
	
	/**
	 * When null, connect falls back to InetAddress.getLocalHost for the address written into the
	 * session description.
	 */
	private InetAddress localAddress = null;
	
	/**
	 * -1 means not yet set; connect refuses to start while either port is still -1.
	 */
	private int controlPort = -1;
	private int timingPort = -1;
	/**
	 * Set by connect from whether the options reply has the auth result header; it decides whether
	 * streamKey and streamIv are announced. reset leaves it unchanged.
	 */
	private boolean authenticated = false;
	/**
	 * Supplied through setCredentials and read only by connect, and then only when authenticated
	 * is true.
	 */
	private String streamKey = null;
	private String streamIv = null;
	
	/**
	 * Peer endpoints built from connectedAddress and the three ports in the setup reply's
	 * transport header; null until connect succeeds and again after reset.
	 */
	private InetSocketAddress sendAddress = null;
	private InetSocketAddress receiveAddress = null;
	private InetSocketAddress controlAddress = null;
	
	/**
	 * Non-null exactly while a stream is connected; ensureConnected and isStreamConnected test
	 * this field, and connect assigns it as its final step.
	 */
	private DatagramSocket audioSocket = null;
	
	public UdpSessionClient(MdnsServiceBrowser.ServiceInfo serviceInfo, InetAddress localAddress) {
		super(serviceInfo);
		this.localAddress = localAddress;
	}
	
	/**
	 * Frames a command and its entries as: command bytes, a length equal to the sum of all entry
	 * lengths, then the entries in list order. For entries of 10, 12 and 8 bytes, len is 30 and
	 * the writer is sized 4 + 30 + command length, with 4 bytes counted for the length field. Any
	 * failure, such as an unsupported charset name, is rethrown unchecked through sneakyThrow.
	 */
	private static byte[] buildMessage(String command, ArrayList<byte[]> array) {
		try {
			int len = 0;
			for (byte[] e : array) {
				len += e.length;
			}
			
			// The same decoded charset name is used here and in buildKeyValue, so command and
			// entry bytes share one encoding.
			byte[] commandBytes = command.getBytes(decodeString(706, 5, (byte) 37)); //$NON-NLS-1$
			
			BitWriter builder = new BitWriter(4 + len + commandBytes.length);
			builder.writeBytes(commandBytes);
			builder.writeInt(len);
			for (byte[] e : array) {
				builder.writeBytes(e);
			}
			
			return builder.toByteArray();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Each byte is the table byte at offset + i XORed with the key and with the table byte before
	 * it. At absolute position 0 there is no predecessor, so table[0] is XORed with the key alone.
	 * The loop runs backwards, but each byte depends only on table bytes, so direction does not
	 * change the result. The bytes become a String in the platform default charset.
	 */
	private static String decodeString(int offset, int length, byte key) {
		byte[] buffer = new byte[length];
		for (int i = buffer.length - 1; i >= 0; i--) {
			buffer[i] = (byte) ((offset + i > 0 ? tableBytes[offset + i - 1] ^ key : key) ^ tableBytes[offset + i]);
		}
		return new String(buffer);
	}
	
	/**
	 * Encodes one entry as the key bytes with no length prefix, then the value's byte length, then
	 * the value bytes. A 4-byte key and a 3-byte value give 4 + 4 + 3 = 11 bytes.
	 */
	private static byte[] buildKeyValue(String key, String param) {
		try {
			byte[] keyBytes = key.getBytes(decodeString(706, 5, (byte) 37)); //$NON-NLS-1$
			byte[] paramBytes = param.getBytes(decodeString(706, 5, (byte) 37)); //$NON-NLS-1$
			
			BitWriter builder = new BitWriter(4 + keyBytes.length + paramBytes.length);
			builder.writeBytes(keyBytes);
			builder.writeInt(paramBytes.length);
			builder.writeBytes(paramBytes);
			
			return builder.toByteArray();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Splits the header into entries and then each entry into name and value; both splits go
	 * through String.split and so treat the separators as regular expressions. An entry that
	 * splits into exactly two parts maps name to value. Any other count, such as a bare flag, a
	 * trailing separator or a second separator, maps the first part to null, which is why callers
	 * test containsKey rather than get. A repeated name keeps its first position in the
	 * LinkedHashMap but takes the later value. An empty header yields the empty name mapped to
	 * null.
	 */
	private static Map<String, String> parseParams(String str) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		
		String[] e = str.split(decodeString(728, 1, (byte) -68));
		for (int i = 0; i < e.length; i++) {
			String[] parts = e[i].split(decodeString(729, 1, (byte) -82));
			if (parts.length == 2) {
				result.put(parts[0], parts[1]);
			} else {
				result.put(parts[0], null);
			}
		}
		
		return result;
	}
	
	/**
	 * Teardown must finish even if its request fails, so that failure is only logged. Clearing
	 * audioSocket makes ensureConnected fail and lets connect run again.
	 */
	private void reset() {
		// Teardown is sent only when a socket exists, so after a failed connect, where the socket
		// is still null, only the local state below is cleared.
		if (audioSocket != null) {
			try {
				teardown();
			} catch (Exception e) {
				Log.e(LOG_TAG, decodeString(515, 14, (byte) -49), e);
			}
			
			audioSocket.close();
			audioSocket = null;
		}
		
		// Session token, session id and host are cleared so the next connect builds fresh ones.
		setExtraParam(KEY_SESSION_TOKEN, null);
		setExtraParam(KEY_SESSION_ID, null);
		setHost(null);
		
		sendAddress = null;
		receiveAddress = null;
		controlAddress = null;
	}
	
	private void ensureConnected() {
		if (audioSocket == null) {
			throw new IllegalStateException(decodeString(543, 13, (byte) 50));
		}
	}
	
	/**
	 * Null until connect succeeds and after reset.
	 */
	public InetSocketAddress getControlAddress() {
		return controlAddress;
	}
	
	/**
	 * Maps a 0..100 level onto decibels: 0 becomes the mute value -144, 100 becomes 0, and
	 * anything else is linear from -30 to 0, so 50 gives 0.5 * 30 - 30 = -15. Bytes outside 0..100
	 * are clamped afterwards: 127 gives 8.1, which becomes 0, and -56 gives -46.8, which becomes
	 * -30. The mute value skips the clamp.
	 */
	public void setVolume(byte volume) throws UnsupportedEncodingException {
		ensureConnected();
		
		float volumeDb;
		if (volume == 0) {
			volumeDb = -144.0f;
		} else if (volume == 100) {
			volumeDb = 0.0f;
		} else {
			volumeDb = ((float) (((double) volume) / 100.0)) * 30.0f - 30.0f;
		}
		
		if (volumeDb != -144.0f) {
			volumeDb = Math.max(-30.0f, Math.min(0.0f, volumeDb));
		}
		
		// English symbols keep the decimal separator a period whatever the device locale.
		DecimalFormat format = new DecimalFormat(decodeString(655, 9, (byte) 48), new DecimalFormatSymbols(Locale.ENGLISH));
		
		String stringValue = format.format(volumeDb);
		setParameter(KEY_VOLUME, stringValue);
	}
	
	/**
	 * Stores the local ports that connect advertises in setup.
	 */
	public void setLocalPorts(int controlPort, int timingPort) {
		this.controlPort = controlPort;
		this.timingPort = timingPort;
	}
	
	/**
	 * Preconditions: not already connected, and setLocalPorts called first. On any failure the
	 * session state is reset and the exception is rethrown unchecked.
	 */
	public void connect(int seq, long rtptime) {
		try {
			if (audioSocket != null) {
				throw new IllegalStateException(decodeString(439, 17, (byte) 60));
			}
			
			if (controlPort == -1 || timingPort == -1) {
				throw new IllegalStateException(decodeString(166, 39, (byte) 80));
			}
			
			SecureRandom random = new SecureRandom();
			
			DecimalFormat format = new DecimalFormat(decodeString(635, 10, (byte) -57));
			// The int is widened to long before Math.abs, so Integer.MIN_VALUE becomes 2147483648
			// instead of staying negative.
			String formattedSessionId = format.format(Math.abs((long) random.nextInt()));
			// connectedAddress is inherited from SessionClient; the host is formatted from it and
			// the session id.
			String address = connectedAddress.getHostAddress();
			setHost(String.format(decodeString(569, 12, (byte) -59), address, formattedSessionId));
			
			// The decoded prefix is 16 characters and the last 16 characters are kept, so a short
			// hex number is left-padded by the prefix. A 13-digit value keeps the prefix's last 3
			// characters, and the token is always 16 characters, upper-cased.
			String str = decodeString(456, 16, (byte) -128) + Long.toString(Math.abs(random.nextLong()), 16);
			String sessionToken = str.substring(str.length() - 16).toUpperCase();
			setExtraParam(KEY_SESSION_TOKEN, sessionToken);
			
			// 16 random bytes give 22 Base64 characters with padding and line breaks suppressed.
			byte[] keyBytes = new byte[16];
			random.nextBytes(keyBytes);
			
			String encodedKey = Base64.encodeToString(keyBytes, Base64.NO_PADDING | Base64.NO_WRAP);
			byte[] payload = Crypto.encode(KEY_AUTH_KEY, encodedKey);
			// authenticated records only whether the reply carries the auth result header; the
			// header's value is not inspected.
			Response result = options(payload);
			authenticated = result.hasHeader(KEY_AUTH_RESULT);
			
			String localAddressValue;
			if (localAddress != null) {
				localAddressValue = localAddress.getHostAddress();
			} else {
				localAddressValue = InetAddress.getLocalHost().getHostAddress();
			}
			
			// The session id fills the first placeholder and the local address the next two.
			String text = String.format(decodeString(695, 5, (byte) -80) + decodeString(297, 25, (byte) -8) + decodeString(581, 10, (byte) 88) + decodeString(502, 13, (byte) 82) + decodeString(664, 7, (byte) -55) + decodeString(400, 22, (byte) -100) + decodeString(270, 27, (byte) -9) + decodeString(78, 45, (byte) 8), formattedSessionId, localAddressValue, localAddressValue); //$NON-NLS-1$
			
			// streamKey and streamIv must be set through setCredentials before connect to carry
			// values here.
			if (authenticated) {
				text += String.format(decodeString(242, 28, (byte) -47), streamKey, streamIv); //$NON-NLS-1$
			}
			
			// A failure in announce, setup, header checks or record is caught below, so it leaves
			// no host, session id or addresses behind.
			try {
				announce(text);
				
				// Locale.US keeps the port numbers in ASCII digits.
				String uri = String.format(Locale.US, decodeString(0, 78, (byte) -115), controlPort, timingPort); //$NON-NLS-1$
				Response response = setup(uri);
				
				// The response params header is optional, but when present it must contain one
				// required key.
				if (response.hasHeader(KEY_RESPONSE_PARAMS)) {
					Map<String, String> params = parseParams(response.getHeader(KEY_RESPONSE_PARAMS));
					if (!params.containsKey(decodeString(671, 9, (byte) -35))) { //$NON-NLS-1$
						throw new Exception(decodeString(322, 27, (byte) -114));
					}
				}
				
				// A missing session id header is fatal; the id is stored as an extra param, which
				// reset clears.
				if (response.hasHeader(KEY_SESSION_ID)) {
					setExtraParam(KEY_SESSION_ID, response.getHeader(KEY_SESSION_ID));
				} else {
					throw new Exception(decodeString(349, 26, (byte) -128) + KEY_SESSION_ID); //$NON-NLS-1$
				}
				
				// The version header is optional; a non-numeric value throws NumberFormatException
				// and fails the whole connect.
				if (response.hasHeader(KEY_VERSION)) {
					protocolVersion = Integer.parseInt(response.getHeader(KEY_VERSION));
				}
				
				if (!response.hasHeader(TRANSPORT_HEADER)) {
					throw new Exception(decodeString(349, 26, (byte) -128) + TRANSPORT_HEADER); //$NON-NLS-1$
				}
				Map<String, String> params = parseParams(response.getHeader(TRANSPORT_HEADER));
				// All three port entries must be present. An entry present without a value maps to
				// null and fails later in Integer.parseInt, which also lands in the reset path.
				if (!params.containsKey(KEY_SEND_PORT) || !params.containsKey(KEY_RECEIVE_PORT) || !params.containsKey(KEY_EVENT_PORT)) {
					throw new Exception(decodeString(123, 43, (byte) 45));
				}
				
				// record runs before the addresses and socket are set; if it throws, reset skips
				// teardown because the socket is still null.
				record(seq, rtptime);
				
				sendAddress = new InetSocketAddress(connectedAddress, Integer.parseInt(params.get(KEY_SEND_PORT)));
				receiveAddress = new InetSocketAddress(connectedAddress, Integer.parseInt(params.get(KEY_RECEIVE_PORT)));
				controlAddress = new InetSocketAddress(connectedAddress, Integer.parseInt(params.get(KEY_EVENT_PORT)));
				
				// The socket is created last, so isStreamConnected turns true only after every step has
				// succeeded.
				audioSocket = new DatagramSocket();
			} catch (Exception e) {
				// reset runs before the rethrow, so a failed connect can be retried without a
				// separate disconnect.
				reset();
				throw e;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public void sendTimestamps(long start, long current, long end) throws UnsupportedEncodingException {
		ensureConnected();
		
		// The three values are joined with a single separator in the order start, current, end.
		String timestampString = Long.toString(start) + decodeString(727, 1, (byte) -79) + Long.toString(current) + decodeString(727, 1, (byte) -79) + Long.toString(end); //$NON-NLS-1$
		setParameter(decodeString(680, 8, (byte) 120), timestampString); //$NON-NLS-1$
	}
	
	public void sendMetadata(long rtptime, String title, String artist, String album) {
		ensureConnected();
		
		// Null and empty strings both become empty, so buildKeyValue never calls getBytes on null
		// and all three tags are always present.
		String safeTitle = TextUtils.isEmpty(title) ? "" : title; //$NON-NLS-1$
		String safeArtist = TextUtils.isEmpty(artist) ? "" : artist; //$NON-NLS-1$
		String safeAlbum = TextUtils.isEmpty(album) ? "" : album; //$NON-NLS-1$
		
		// Entries are added in the fixed order title, artist, album.
		ArrayList<byte[]> array = new ArrayList<byte[]>();
		array.add(buildKeyValue(TITLE_KEY, safeTitle));
		array.add(buildKeyValue(ARTIST_KEY, safeArtist));
		array.add(buildKeyValue(ALBUM_KEY, safeAlbum));
		
		byte[] message = buildMessage(COMMAND_NAME, array);
		upload(rtptime, message, decodeString(375, 25, (byte) -43)); //$NON-NLS-1$
	}
	
	/**
	 * Uploads the image bytes unchanged; only the decoded type argument passed to upload differs
	 * from sendMetadata.
	 */
	public void sendImage(long rtptime, byte[] data) {
		ensureConnected();
		upload(rtptime, data, decodeString(625, 10, (byte) -105)); //$NON-NLS-1$
	}
	
	/**
	 * Read only by connect; calling this after connect has no effect on the running session.
	 */
	public void setCredentials(String streamKey, String streamIv) {
		this.streamKey = streamKey;
		this.streamIv = streamIv;
	}
	
	/**
	 * Overwrites the packet's destination with sendAddress, so callers need not address packets
	 * and any address they set is replaced on the same packet object.
	 */
	public void sendPacket(DatagramPacket data) throws IOException {
		ensureConnected();
		
		data.setSocketAddress(sendAddress);
		audioSocket.send(data);
	}
	
	/**
	 * Null while not connected.
	 */
	public InetSocketAddress getReceiveAddress() {
		return receiveAddress;
	}
	
	@Override
	public void flush(int seq, long rtptime) {
		ensureConnected();
		super.flush(seq, rtptime);
	}
	
	public boolean isAuthenticated() {
		return authenticated;
	}
	
	public boolean isStreamConnected() {
		return audioSocket != null;
	}
	
	@Override
	public void disconnect() {
		reset();
		super.disconnect();
	}
	
	/**
	 * Inverts setVolume: -144 maps to 0, 0 to 100, and other values are clamped to -30..0 and then
	 * scaled, so -15 gives 15 / 30 * 100 = 50. The byte cast truncates toward zero, and any value
	 * below -30 other than -144 reads as 0. A non-numeric reply throws NumberFormatException.
	 */
	public byte getVolume() throws Exception {
		ensureConnected();
		
		float volumeDb = Float.valueOf(getParameter(KEY_VOLUME));
		if (volumeDb == -144.0f) {
			return 0;
		} else if (volumeDb == 0.0f) {
			return 100;
		}
		
		volumeDb = (Math.max(-30.0f, Math.min(0.0f, volumeDb)) + 30.0f) / 30.0f * 100.0f;
		return (byte) volumeDb;
	}
	
	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
