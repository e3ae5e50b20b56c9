/*
 * Streams PCM audio over UDP to a set of remote sessions. Callers push bytes with writeAudio into
 * a ring buffer. A stream thread encodes 352-frame chunks with ALACEncoder into pooled packets and
 * queues them, and a scheduled sender stamps each packet's sequence and timestamp, encrypts it
 * once for authenticated sessions and sends it to each stream-connected, reachable session. A
 * control thread answers resend requests from the packet pool, and a timing thread answers clock
 * requests; both touch the matching session so it does not time out. Sessions are added and
 * removed on the supplied executor, and addSession runs startSockets before any client connects;
 * volume, metadata, progress, flush and delayed disconnect go through messages to a handler
 * thread.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.doubleTwist.media.ALACEncoder;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AirPlayStreamer {
    /**
     * Log text, thread names and algorithm names passed to decodeString come from slices of this
     * table, each chosen by a start index, a length and a one-byte key.
     */
    private static final byte[] stringTable = { -107, 114, -26, 1, -27, 1, -105, 117, -28, 6, -109, 113, -106, 126,
            -106, 4, -30, 113, -112, 6, -29, 6, -105, 119, -97, 10, -104, 127, -97, 122, -98, 122, -21, 3, -107, 4, -29,
            10, -18, 11, -102, 11, -29, 113, -28, 2, -111, 119, -107, 6, -109, 118, -32, 5, -28, 119, -27, 113, -27, 1,
            -107, 6, -32, 8, -20, 14, -104, 13, -18, 122, -101, 123, -109, 112, -28, 112, -110, 7, -109, 6, -107, 116,
            -26, 112, -28, 0, -30, 7, -27, 113, -30, 2, -32, 117, -109, 5, -26, 15, -25, 117, -31, 119, -105, 2, -28, 5,
            -31, 9, -100, 13, -27, 1, -23, 12, -23, 124, -98, 11, -17, 11, -23, 125, -20, 10, -98, 120, -102, 124, -102,
            126, -24, 14, -23, 13, -100, 125, -21, 8, -24, 12, -27, 7, -18, 127, -21, 126, -102, 12, -22, 2, -21, 8,
            -99, 11, -23, 125, -21, 13, -104, 127, -98, 127, -18, 6, -107, 114, -107, 4, -28, 112, -103, 120, -21, 2,
            -106, 127, -105, 119, -97, 125, -97, 10, -17, 15, -101, 122, -104, 113, -109, 113, -32, 118, -29, 114, -106,
            118, -29, 114, -101, 13, -19, 120, -103, 125, -18, 14, -104, 127, -103, 112, -109, 123, -24, 13, -101, 120,
            -112, 120, -102, 12, -97, 127, -100, 126, -99, 9, -99, 116, -30, 119, -110, 119, -106, 115, -106, 0, -27, 4,
            -106, 4, -31, 8, -22, 11, -104, 122, -102, 123, -99, 127, -106, 0, -108, 115, -112, 115, -106, 116, -32, 5,
            -112, 114, -25, 113, -32, 113, -29, 117, -100, 14, -97, 127, -101, 115, -25, 0, -110, 122, -101, 120, -23,
            11, -103, 127, -104, 126, -103, 15, -23, 122, -103, 10, -103, 15, -18, 123, -23, 13, -98, 11, -19, 10, -23,
            125, -99, 126, -103, 11, -21, 127, -99, 8, -103, 122, -102, 9, -20, 122, -20, 122, -17, 125, -99, 123, -19,
            5, -111, 113, -103, 8, -100, 8, -99, 121, -103, 112, -107, 114, -109, 2, -21, 120, -98, 118, -97, 9, -100,
            10, -21, 11, -20, 14, -26, 14, -21, 14, -102, 14, -26, 117, -29, 113, -104, 9, -31, 115, -26, 112, -107, 6,
            -18, 7, -29, 0, -107, 3, -32, 114, -105, 1, -112, 1, -32, 5, -111, 5, -112, 118, -97, 119, -27, 112, -28,
            112, -26, 5, -32, 9, -32, 6, -26, 5, -112, 2, -31, 116, -110, 4, -30, 3, -32, 7, -27, 119, -27, 3, -31, 9,
            -97, 121, -100, 121, -112, 6, -29, 10, -29, 114, -107, 125, -17, 121, -100, 124, -100, 122, -110, 117, -28,
            117, -110, 4, -32, 9, -18, 8, -101, 123, -98, 120, -102, 14, -22, 11, -23, 0, -27, 3, -107, 125, -108, 124,
            -107, 0, -31, 9, -104, 126, -99, 120, -99, 15, -101, 115, -110, 119, -98, 121, -111, 115, -106, 3, -29, 117,
            -26, 14, -23, 12, -17, 11, -24, 125, -18, 9, -31, 3, -30, 3, -28, 2, -32, 5, -106, 2, -112, 6, -17, 7, -29,
            7, -32, 114, -127, 69, -121, 67, -117, 92, -104, 93, -36, 30, -48, 31, -54, 25, -41, 26, -101, 74, -118, 72,
            -126, 70, -109, 18, -43, 6, -56, 4, -123, 81, -98, 84, -101, 85, -125, 76, -51, 31, -47, 5, -42, 20, -48,
            75, -54, 78, -58, 79, -36, 73, -63, 74, -83, 30, -95, 70, -28, 81, -28, 76, -7, 30, -12, 19, -89, 5, -77,
            58, -110, 117, -36, 116, -57, 32, -127, 41, -101, 50, -111, 108, -117, -106, -118, -124, -28, -27, -59, -28,
            -50, -82, -82, -96, -86, -75, -83, -117, -80, -105, -117, -116, -126, -4, -14, -45, -8, -6, -14, -5, -123,
            -102, -76, -97, -76, -110, -77, -101, 115, -96, 118, -91, 119, -67, 110, -13, 58, -18, 62, -22, 57, -29,
            126, -77, 111, -79, 103, -65, 118, -15, 108, -12, 123, -66, 35, -69, 52, -15, -56, -38, -59, -42, -50, -41,
            -39, -123, -115, -103, -105, -114, -109, -117, -41, -40, -48, -51, -61, -53, -46, -54, -81, -12, -96, -5,
            -123, -40, -119, -48, -62, -111, -64, -125, -60, -97, -33, -120, -102, -51, -115, -51, -112, -48, 78, -18,
            65, -31, 100, -62, 104, -54, 35, -104, 52, -111, 61, -107, 47, -125, 106, -58, 125, -58, 96, -37, -118, -9,
            -117, -19, -115, -16, -114, -68, -38, -96, -64, -73, -60, -78, -128, -31, -121, -12, -108, -14, -123, -13,
            -37, -50, -33, -54, -40, -61, -97, -105, -125, -115, -108, -119, -111, -51, -62, -54, -41, -39, -47, -56,
            -48, -122, -5, -117, -9, -128, -10, -105, -92, -61, -72, -39, -81, -35, -86, -103, -17, -110, -27, -109,
            -28, -40, -13, -40, -18, -59, -68, -126, -66, -109, -66, -114, -71, -121, -2, -47, -25, -46, -2, -54, -10,
            -86, -38, -85, -64, -83, -35, -82, -111, -6, -115, -32, -102, -28, -97, -96, -38, -85, -48, -86, -47, 31,
            -3, 30, -25, 24, -6, 27, -74, 79, -86, 85, -67, 81, -72, 21, -3, 2, -3, 31, -32, 121, -35, 125, -39, 122,
            -48, 61, -124, 33, -98, 54, -102, 51, -34, 118, -43, 124, -44, 125, -103, 64, -99, 68, -102, 77, -35, 25,
            -63, 3, -42, 7, -45, 67, -106, 84, -106, 73, -117, -89, -49, -86, -43, -70, -39, -69, -39, -80, -33, -89,
            -117, -13, -112, -13, -108, -94, -114, -16, -70, -31, -73, -25, -8, -77, -28, -87, -13, -83, -10, -23, -77,
            -2, -77, -29, -82, -94, -72, -77, -127, -101, -112, -114, -107, -117, -128, -98, -63, -37, -42, -37, -53,
            -58, 104, -48, 121, -12, 91, -23, 83, -4, 68, -22, 68, -71, 1, -82, 1, -77, 28, 99, 24, 117, 100, 25, 101,
            24, 9, 121, 40, 70, 25, 67, 25, 78, 30, 71, 92, 21, 75, 19, 71, 18, 71, 25, 65, 14, 21, 90, 14, 90, 10, 11,
            16, 112, 36, 97, 41, 103, 102, 52, 112, 63, 122, 123, 63, 108, 63, 113, 34, -40, 52, -55, 1, -6, 7, -7, 31,
            -28, 6, -81, 67, -72, 67, -91, 94, 22, 124, 25, 53, 74, 97, 5, 126, 16, 117, 94, 37, 65, 56, 71, 63, -93,
            17, -93, 4, -110, 41, -105, 54, -124, 0, -78, 11, -72, 10, -81, -10, -13, -86, -66, -82, -92, -82, -78, -81,
            -123, -103, -111, -90, -80, -12, 19, -36, 8, -6, 41, -31, 34, -9, 25, -38, 16, -58, 5, -47, -14, -57, -7,
            -51, -50, -25, -39, -22, -22, -37, -24, -45, -26, -62, 91, -43, 72, -43, 75, -62, 25, -105, 2, -99, 3, -118,
            4, -111, -64, -111, -36, -100, -104, -46, -103, -55, -51, -113, -60, -107, -33, -97, -16, -39, -6, -64, -4,
            -37, -76, -113, -81, -113, -85, -34, -79, 87, -96, 92, -87, 88, -78, 23, -9, 0, -9, 29, -22, 41, -63, 36,
            -51, 47, -52, 30, -16, 4, -25, 0, -30, 35, -23, 40, -8, 41, -29, 53, -12, 49, -10, 58, 22, 44, 7, 8, 37, 21,
            45, 0, 58, 22, 58, -37, 44, -54, 21, -30, 4, -9, 1, -14, 20, -25, 67, -21, 66, -15, 68, -20, 71, -128, 19,
            -116, 75, -110, 71, -109, 93, -107, 64, -106, 44, -60, 38, -100, 1, -106, 24, -112, 3, -40, 70, -49, 70,
            -46, 91, 3, 83, 72, 69, 79, 69, 88, 78, 66, 0, 88, -102, 95, -127, 64, -47, 20, -54, 20, -50, 69, -44, -32,
            -32, -15, -19, -9, -47, -63, -38, -53, -37, -36, 8, -47, 18, -63, 30, -64, 30, -53, 24, -36, -87, -39, -81,
            -34, -31, -101, -10, -101, -21, -122, 74, -111, 76, -99, 77, -99, 70, -101, 81, 44, 71, 61, 101, 4, 102, 29,
            126, 21, -94, 8, -90, 0, -79, 114, -29, 120, -69, 76, -75, 76, -96, 125, -115, 120, -110, 107, 16, 97, 7,
            108, 100, 108, 48, 96, 104, 32, 117, 36, 125, 51, 15, 103, 3, 63, 41, 51, 106, 63, 112, 36, 106, 109, -13,
            97, -14, 123, -29, 112, -7, 36, -68, 51, -68, 46, -95, -52, -82, -49, -78, -39, -77, -9, -71, -18, -65, -11,
            -65, -10, -65, -16, -69, -62, -65, -44, 82, -43, 64, -14, 73, -3, 87, 65, -62, -91, 80, -41 };

    /**
     * Decoded once at class load and used as the log tag, the handler thread's name and the Wi-Fi
     * lock's tag.
     */
    private static final String TAG = decodeString(1067, 14, (byte) -90);
    
    /**
     * Milliseconds without activity after which isTimedOut reports a session as stale; control
     * packets, timing requests and reconnects reset the clock through touch.
     */
    private static final long SESSION_TIMEOUT = 6000;
    
    /**
     * Produces 64-bit NTP-style values for sync packets and timing replies; epochOffset is fixed
     * when the instance is created and every reading is measured from it.
     */
    static class Clock {
      long epochOffset = System.currentTimeMillis() + 2085978496000L;
      
      public long getNtpTime() {
        long ntpMillis = System.currentTimeMillis() - epochOffset;
        long ntpSeconds = (long) Math.floor(ntpMillis / 1000);
        // The remainder in milliseconds is scaled by 2^32 / 1000 = 4294967.296 into 32-bit
        // fraction units; e.g. ntpMillis 5250 gives seconds 5 and fraction 250 × 4294967.296 =
        // 1073741824, returned as (5 << 32) + 1073741824.
        long fraction = (long) Math.floor((ntpMillis - ntpSeconds * 1000) * 4.294967296E06);
        return (ntpSeconds << 32) + fraction;
      }
      
    }
    
    /**
     * Values in sample frames at 44100 Hz, built by getTimingInfo: position is the stream
     * timestamp where the track began, timestamp the current stream timestamp, endTime where the
     * track would end.
     */
    static class Progress {
        public long position;
        public long timestamp;
        public long endTime;
        
        public Progress(long position, long timestamp, long endTime) {
            this.position = position;
            this.timestamp = timestamp;
            this.endTime = endTime;
        }
    }
    
    /**
     * Pooled audio packet: data holds a 12-byte header then encoded audio, length counts both, and
     * sequence is the number it was last sent with, or -1 while unsent, which keeps the resend
     * search from matching it.
     */
    class Packet {
        /**
         * Same size as audioBuffer, which receives the encrypted copy; sendBuffer is four bytes
         * longer to fit the resend prefix.
         */
        public byte[] data = new byte[1428]; 
        public int length;
        public int sequence;
        
        public Packet() {
            // Byte 0 is set once here; sendLoop rewrites bytes 1 to 7 per send and startSockets
            // writes the source id into bytes 8 to 11.
            data[0] = (byte)0x80;
            length = 0;
            sequence = -1;
        }
        
    }
    
    /**
     * Per-session action; anything it throws is caught and logged by forEachSessionSafe.
     */
    interface SessionCallback {
        
        void apply(Session session) throws UnsupportedEncodingException;
        
    }

    /**
     * Per-receiver state: client does the protocol work, the three send flags come from a property
     * read in addSession, metadataSent stops the metadata message from repeating itself, and
     * unreachable makes sendLoop skip the session. Instances also serve as monitors in
     * forEachSessionSafe.
     */
    static class Session {
        
        protected UdpSessionClient client = null;
        protected boolean sendTextMetadata = false;
        protected boolean sendArtwork = false;
        protected boolean sendProgress = false;
        protected boolean metadataSent = false;
        /**
         * Default kept when client.getVolume fails in addSession.
         */
        protected byte volume = 50;
        protected String name = null;
        protected boolean unreachable = false;
        
        /**
         * Starts at construction, so a new session counts as active for SESSION_TIMEOUT ms.
         */
        private long lastActivityMillis = System.currentTimeMillis();
        
        public Session(String name, UdpSessionClient client) {
            this.name = name;
            this.client = client;
        }
        
        public void touch() {
            this.lastActivityMillis = System.currentTimeMillis();
        }
        
        /**
         * Strictly greater: a session last touched 6000 ms ago is still live, at 6001 ms it is
         * timed out.
         */
        public boolean isTimedOut() {
            return System.currentTimeMillis() - lastActivityMillis > SESSION_TIMEOUT;
        }
        
    }
    
    /**
     * Runs on handlerThread, so flush, disconnect, volume, metadata and progress calls to clients
     * happen one at a time there. Each case goes through forEachSession, which visits only
     * stream-connected, non-timed-out sessions under their own monitors; the five known codes
     * return true.
     */
    private final class PrivateHandler implements Handler.Callback {
        
        @Override
        public boolean handleMessage(Message message) {
            switch(message.what) {
            case MESSAGE_FLUSH:
                forEachSession(new SessionCallback() {

                    @Override
                    public void apply(Session session) {

                        long start = System.currentTimeMillis();

                        // Reads the volatile counters when the message is handled, so the flush
                        // reports where the sender stopped rather than where it was when the
                        // message was queued.
                        session.client.flush(sequenceNumber, timestamp);
                        
                        Log.d(TAG, session.name + decodeString(1123, 13, (byte) 79) + (System.currentTimeMillis() - start) + decodeString(1378, 2, (byte) -39));

                        
                    }
                    
                }, decodeString(1360, 5, (byte) 34));
                break;
            case MESSAGE_TIMEOUT:
                forEachSession(new SessionCallback() {

                    @Override
                    public void apply(Session session) {

                        long start = System.currentTimeMillis();

                        // Sent delayed by streamLoop at the end of a run; sessions that are no
                        // longer connected or already timed out are skipped by forEachSession.
                        session.client.disconnect();
                        
                        Log.d(TAG, session.name + decodeString(885, 18, (byte) 12) + (System.currentTimeMillis() - start) + decodeString(1378, 2, (byte) -39));
                        
                    }
                    
                }, decodeString(1259, 10, (byte) -80));
                break;
            case MESSAGE_SEND_VOLUME:
                forEachSession(new SessionCallback() {

                    @Override
                    public void apply(Session session) throws UnsupportedEncodingException {
                      
                        // Sends the value stored per session by setSessionVolume, so a message
                        // that replaced earlier ones still carries the latest volume.
                        session.client.setVolume(session.volume);
                    }

                }, decodeString(1288, 9, (byte) 14));
                break;
            case MESSAGE_SEND_METADATA:
                
                // obj is the two-element array built by streamLoop or setPosition: the metadata
                // Bundle and a Progress from getTimingInfo.
                final Object[] tuple = (Object[]) message.obj;
                
                final Bundle bundle = (Bundle) tuple[0];
                final Progress positionFrames = (Progress) tuple[1];
                
                forEachSession(new SessionCallback() {

                    @Override
                    public void apply(Session session) {
                        
                        // Progress and artwork are inside this check too; metadataSent only turns
                        // true after a successful text send, so sessions without sendTextMetadata
                        // get progress and artwork again on every metadata message.
                        if (!session.metadataSent) {
                            if (session.sendTextMetadata) {
                                String title = bundle.getString("android.media.metadata.TITLE");
                                String album = bundle.getString("android.media.metadata.ALBUM_TITLE");
                                // The artist value is read from the album-artist key.
                                String artist = bundle.getString("android.media.metadata.ALBUM_ARTIST");
                                
                                try {
                                    session.client.sendMetadata(positionFrames.timestamp, title, artist, album);
                                    // Set only after success, so a failed send is tried again on
                                    // the next metadata message.
                                    session.metadataSent = true;
                                } catch (Exception ex) {
                                    Log.e(TAG, decodeString(921, 17, (byte) 127), ex);
                                }
                            }
                            
                            if (session.sendProgress) {
                                try {
                                    session.client.sendTimestamps(positionFrames.position, positionFrames.timestamp, positionFrames.endTime);
                                } catch (Exception ex) {
                                    Log.e(TAG, decodeString(938, 17, (byte) -35), ex);
                                }
                                
                            }
                            
                            if (session.sendArtwork) {
                                InputStream stream = null;
                                try {
                                    byte[] image = null;
                                    String uriString = bundle.getString("android.media.metadata.ARTWORK_URI");
                                    if (!TextUtils.isEmpty(uriString)) {
                                        Uri uri = Uri.parse(uriString);
                                        // A URI whose scheme equals the decoded string opens
                                        // through the content resolver; any other scheme goes
                                        // through URL.openStream.
                                        if (decodeString(1341, 7, (byte) -3).equals(uri.getScheme())) {
                                            stream = context.getContentResolver().openInputStream(uri);
                                        } else {
                                            stream = new URL(uriString).openStream();
                                        }
                                        image = ByteStreams.toByteArray(stream);
                                    }

                                    // An absent or empty artwork URI still sends an image, zero
                                    // bytes long.
                                    session.client.sendImage(positionFrames.timestamp, image != null ? image : new byte[0]);
                                    
                                } catch (Exception ex) {
                                    Log.e(TAG, decodeString(1005, 16, (byte) -119), ex);
                                } finally {
                                    // Runs on success and failure; stream is still null when no
                                    // artwork URI was given.
                                    IoUtils.close(stream);
                                }
                            }
                        }
                    }

                }, decodeString(1182, 11, (byte) -110));
                
                break;
            case MESSAGE_SEND_PROGRESS:
                // obj is a Progress built under stateLock by setPosition.
                final Progress frames = (Progress) message.obj;
                
                forEachSession(new SessionCallback() {

                    @Override
                    public void apply(Session session) throws UnsupportedEncodingException {
                        // Progress-only updates reach just the sessions that already had metadata
                        // sent and asked for progress.
                        if (session.metadataSent && session.sendProgress) {
                            session.client.sendTimestamps(frames.position, frames.timestamp, frames.endTime);
                        }
                    }
                    
                }, decodeString(1171, 11, (byte) 95));
                
                break;
            default:
                // Unknown codes are reported as unhandled to the Looper.
                return false;
            }
            
            return true;
            
        }
    }

    /**
     * Message codes read in PrivateHandler.handleMessage.
     */
    private static final int MESSAGE_FLUSH = 1;
    private static final int MESSAGE_TIMEOUT = 2;
    private static final int MESSAGE_SEND_VOLUME = 3;
    private static final int MESSAGE_SEND_METADATA = 4;
    private static final int MESSAGE_SEND_PROGRESS = 5;
    
    /**
     * Slots are reused round-robin, so resends can be served for about the last 250 packets,
     * roughly 2 s at one packet per 7.98 ms.
     */
    private static final int PACKET_POOL_SIZE = 250;
    
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 2;
    /**
     * One packet is 352 frames × 2 channels × 2 bytes = 1408 bytes of PCM and covers 352 / 44100 ≈
     * 7.98 ms.
     */
    private static final int FRAME_SIZE = 352;

    private final Context context;
    private final HandlerThread handlerThread;
    private final Handler handler;
    /**
     * Guards streamThread, pendingStart, metadata and the reads in getTimingInfo; stopStreaming
     * holds it across the join of the stream thread.
     */
    private final Object stateLock = new Object();
    private final ListeningExecutorService executor;
    private final WifiLock wifiLock;
    /**
     * Volatile because the Runnable posted by streamLoop reads it on the handler thread without
     * stateLock.
     */
    private volatile Bundle metadata = null;
    /**
     * Playback position in microseconds; -1 until setPosition is first called.
     */
    private volatile long positionMicros = -1;
    /**
     * Keyed by session id; the map object itself is the lock for every access.
     */
    private HashMap<String, Session> sessions = new HashMap<String, Session>();
    private Handler.Callback messageCallback = new PrivateHandler();
    /**
     * Built by startSockets; its monitor guards slot claims in streamLoop and the resend search in
     * handleControlPacket.
     */
    private Packet[] packetPool = null;
    /**
     * Next slot streamLoop fills; wraps at the pool length.
     */
    private volatile int packetIndex = 0;
    private DatagramSocket controlSocket = null;
    private DatagramSocket timingSocket = null;
    private Thread timingThread = null;
    private Thread controlThread = null;
    private int controlPort = 0;
    private int timingPort = 0;
    /**
     * Sequence number of the next audio packet; sendLoop wraps it from 0xFFFF to 0.
     */
    private volatile int sequenceNumber = 0;
    /**
     * Stream position in sample frames of the next audio packet; advances by 352 per packet sent.
     */
    private volatile long timestamp = 0L;
    /**
     * Packets sent in the current run; 0 marks the first one, which gets a flagged sync packet and
     * a different marker byte.
     */
    private volatile int frameCount = 0;
    private ALACEncoder encoder = null;
    /**
     * 352800 bytes = 2 s of 16-bit stereo at 44100 Hz (44100 × 2 channels × 2 bytes × 2 s).
     */
    private RingBuffer ringBuffer = new RingBuffer(352800);
    /**
     * Hand-off from streamLoop, whose put blocks when full, to sendLoop, whose poll never blocks;
     * capacity 10 is set in startSockets.
     */
    private ArrayBlockingQueue<Packet> packetQueue = null;
    /**
     * Base64, without padding or line wraps, of the RSA-wrapped key and of the IV; every client
     * gets them before it connects.
     */
    private String encodedKey = null;
    private String encodedIv = null;
    /**
     * Read and written under initLock; true between a successful startSockets and the next
     * stopSockets.
     */
    private volatile boolean initialized = false;
    private final Object initLock = new Object();
    private Thread streamThread = null;
    /**
     * Shared by the sender thread and the control thread; encryptPacket locks on it.
     */
    private Cipher cipher = null;
    private Clock clock = new Clock();
    /**
     * Resend requests take eight bytes; a longer datagram is cut to the buffer size by the socket.
     */
    private byte[] receiveBuffer  = new byte[8];
    /**
     * Resend reply: a 4-byte prefix plus up to 1428 bytes of the original packet.
     */
    private byte[] sendBuffer = new byte[1432];
    private BitReader receiveReader = new BitReader(receiveBuffer);
    private BitWriter sendWriter = new BitWriter(sendBuffer);
    /**
     * Reused for receiving and for resend replies; after a receive it holds the sender's address,
     * so a reply sent through it returns to the requester.
     */
    private DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
    /**
     * Body of controlThread: handles one control datagram per pass until interrupted. Closing
     * controlSocket in stopSockets makes receive throw a SocketException, which ends the loop;
     * messages containing the decoded substring are not logged as errors. Other failures are
     * logged and the loop goes on.
     */
    private Runnable receiveLoop = new Runnable() {

        @Override
        public void run() {

            Log.d(TAG, decodeString(724, 22, (byte) 18));

            for (Thread thread = Thread.currentThread(); !thread.isInterrupted();) {
                try {
                    handleControlPacket();
                } catch (SocketException ex) {
                    if (!ex.getMessage().contains(decodeString(1354, 6, (byte) 14))) {
                        Log.e(TAG, decodeString(827, 20, (byte) -115), ex);
                    }
                    thread.interrupt();
                } catch (Exception ex2) {
                    Log.d(TAG, decodeString(827, 20, (byte) -115), ex2);
                }
            }

            Log.d(TAG, decodeString(807, 20, (byte) 31));

        }
    };
    /**
     * Holds a timing request and is then overwritten in place with the reply.
     */
    private byte[] timingBuffer = new byte[32];
    private BitReader timingReader = new BitReader(timingBuffer);
    private BitWriter timingWriter = new BitWriter(timingBuffer);
    /**
     * After a receive the packet keeps the requester's address, so the reply sent through it goes
     * back there.
     */
    private DatagramPacket timingPacket = new DatagramPacket(timingBuffer, timingBuffer.length);
    /**
     * Body of timingThread, with the same exit rule as receiveLoop; other errors are logged only
     * while the thread is not interrupted.
     */
    private Runnable timingLoop = new Runnable() {

        @Override
        public void run() {

            Log.d(TAG, decodeString(746, 21, (byte) 124));

            for (Thread thread = Thread.currentThread(); !thread.isInterrupted();) {
                try {
                    handleTimingPacket();
                } catch (SocketException ex) {
                    if (!ex.getMessage().contains(decodeString(1354, 6, (byte) 14))) {
                        Log.e(TAG, decodeString(866, 19, (byte) -80), ex);
                    }
                    thread.interrupt();
                } catch (Exception ex2) {
                    if (!thread.isInterrupted()) {
                        Log.e(TAG, decodeString(866, 19, (byte) -80), ex2);
                    }
                }
            }

            Log.d(TAG, decodeString(847, 19, (byte) -51));
        }
    };
    
    /**
     * 20 bytes: 4 header bytes, a 32-bit timestamp, a 64-bit clock reading and another 32-bit
     * timestamp.
     */
    private byte[] syncBuffer = new byte[20];
    private BitWriter syncWriter = new BitWriter(syncBuffer);
    private DatagramPacket syncPacket = new DatagramPacket(syncBuffer, syncBuffer.length);
    /**
     * Holds the encrypted copy, so the pooled packet stays plaintext for unauthenticated sessions
     * and for later resends.
     */
    private byte[] audioBuffer = new byte[1428];
    private BitWriter audioWriter = new BitWriter(audioBuffer);
    private DatagramPacket audioPacket = new DatagramPacket(audioBuffer, audioBuffer.length);
    /**
     * Runs once per packet period on the scheduled sender thread. It takes at most one queued
     * packet, completes its header, sends it, then advances sequenceNumber, timestamp and
     * frameCount; on an empty queue nothing is sent and the counters stay as they are.
     */
    private Runnable sendLoop = new Runnable() {
        
        @Override
        public void run() {
            
            Packet packet = packetQueue.poll();
            if (packet == null) {
                Log.d(TAG, decodeString(1095, 14, (byte) -5));

                synchronized (packetQueue) {
                    packetQueue.notifyAll();
                }
                return;
            }

            try {

                // Every 126th packet, starting with the first of a run, is preceded by a sync
                // packet; only the first is flagged.
                if (frameCount % 126 == 0) {
                    sendSyncPacket(frameCount == 0);
                }

                // Writer offsets are bits: 8 is byte 1, so byte 0 (0x80 from the Packet
                // constructor) stays and bytes 1 to 7 get the marker byte, the 16-bit sequence and
                // the 32-bit timestamp.
                audioWriter.setBuffer(packet.data, 8);
                // The first packet of a run carries 0xe0 here, every later one 0x60.
                audioWriter.writeByte(frameCount == 0 ? 0xe0 : 0x60);
                audioWriter.writeShort(sequenceNumber);
                audioWriter.writeInt(timestamp);

                // Recording the sequence makes this slot findable by resend requests.
                packet.sequence = sequenceNumber;
                
                // A copy, so sessions can be added or removed while this tick sends.
                Session[] sessions = snapshotSessions();

                // the encrypted copy is shared by all authenticated sessions
                boolean encrypted = false;
                for (Session session : sessions) {
                        
                    if (!session.client.isStreamConnected()) {
                        continue;
                    }
                    
                    // Set below when a send fails while the network is down.
                    if (session.unreachable) {
                        continue;
                    }
                    
                    if (session.client.isAuthenticated()) {
                        if (!encrypted) {
                            // Encrypts at most once per packet; every authenticated session
                            // receives the same ciphertext from audioBuffer.
                            System.arraycopy(packet.data, 0, audioBuffer, 0, packet.length);
                            encryptPacket(audioBuffer, 0, packet.length);
                            encrypted = true;
                        }
                        audioPacket.setData(audioBuffer, 0, packet.length);
                    } else {
                        audioPacket.setData(packet.data, 0, packet.length);
                    }

                    try {
                        session.client.sendPacket(audioPacket);
                    } catch (SocketException ex) {
                        Log.e(TAG, decodeString(989, 16, (byte) 33), ex);
                        // Only a SocketException whose message contains the decoded substring,
                        // while the network is reported unavailable, marks the session
                        // unreachable; other send errors are just logged.
                        if (ex.getMessage().contains(decodeString(1160, 11, (byte) -124))) {
                            if (!NetworkUtils.isNetworkAvailable(context)) {
                                session.unreachable = true;
                            }
                        }
                    }

                }
                
                // Wraps within 16 bits: 0xFFFF is followed by 0.
                if (sequenceNumber == 0xFFFF) {
                    sequenceNumber = 0;
                } else {
                    sequenceNumber++;
                }
                
                // Each packet holds 352 sample frames, so the stream timestamp advances by exactly
                // that.
                timestamp += FRAME_SIZE;
                frameCount++;
                
            } catch (Exception ex2) {
                // An exception before the counter updates leaves sequenceNumber, timestamp and
                // frameCount unchanged for this tick.
                Log.e(TAG, decodeString(903, 18, (byte) 63), ex2);
            } 
        }
    };
    
    /**
     * Set by stopStreaming before it interrupts the stream thread; streamLoop reads it on exit to
     * decide whether to send MESSAGE_FLUSH.
     */
    private volatile boolean restartOnFinish = true;
    /**
     * Set when startStreaming finds no sessions; addSession clears it and starts streaming once a
     * session is in the map.
     */
    private volatile boolean pendingStart = false;
    
    /**
     * Body of streamThread: reconnects stale sessions, queues metadata, starts the sender and
     * keep-alive executors, then encodes PCM from ringBuffer into pool packets until interrupted.
     * On exit it tears down its executors and schedules flush and disconnect messages.
     */
    private Runnable streamLoop = new Runnable() {

        @Override
        public void run() {

            Log.d(TAG, decodeString(658, 22, (byte) 124));

            // Cancels a disconnect left over from the previous run and any metadata message not
            // yet handled.
            handler.removeMessages(MESSAGE_TIMEOUT);
            handler.removeMessages(MESSAGE_SEND_METADATA);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            // checkConnection is false so disconnected sessions are visited too; each is still
            // locked during its callback.
            forEachSessionSafe(new SessionCallback() {

                @Override
                public void apply(Session session) {
                    
                    // A session that lost the stream or was inactive past SESSION_TIMEOUT
                    // reconnects at the current sequence and timestamp; an open session is
                    // disconnected first, ignoring errors.
                    if (!session.client.isStreamConnected() || session.isTimedOut()) {
                        if (session.client.isSessionOpen()) {
                            try {
                                session.client.disconnect();
                            } catch(Exception e) { 
                                
                            }
                        }

                        long start = System.currentTimeMillis();
                        session.client.setTimeout(10000);
                        session.client.prepareConnection();
                        session.client.connect(sequenceNumber, timestamp);

                        Log.d(TAG, session.name + decodeString(972, 17, (byte) 59) + (System.currentTimeMillis() - start) + decodeString(1378, 2, (byte) -39));
                        
                        // Resets the activity clock and makes the next metadata message send
                        // everything again.
                        session.touch();
                        session.metadataSent = false;
                    }
                    
                }
                
            }, false, true, decodeString(1279, 9, (byte) -66));
            
            // getTimingInfo reads metadata, so setMetadata must have been called before streaming
            // starts. It runs on the handler thread: it takes stateLock, which stopStreaming holds
            // while it waits for this thread to end.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.sendMessage(handler.obtainMessage(MESSAGE_SEND_METADATA, new Object[] { metadata, getTimingInfo() }));
                }
            });
            
            // Single-thread executor whose thread runs at audio priority; scheduleAtFixedRate
            // keeps ticks on a fixed grid even when one runs late.
            ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                
                public Thread newThread(final Runnable r) {
                    return new Thread(null, new Runnable() {
                        @Override
                        public void run() {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                            r.run();
                        }
                    }, decodeString(1248, 11, (byte) 117));
                }
                
            });
            
            // 7981859 ns ≈ 352 / 44100 s, one packet period, so packets leave at playback rate;
            // the first tick comes one period after scheduling.
            scheduledExecutor.scheduleAtFixedRate(sendLoop, 7981859L, 7981859L, TimeUnit.NANOSECONDS);
            
            ScheduledThreadPoolExecutor refreshExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread result = new Thread(null, r, decodeString(1037, 15, (byte) -41));
                    result.setPriority(Thread.NORM_PRIORITY);
                    return result;
                }
            });
            // Every 30 s, first after 30 s, sends a keep-alive to each session whose client
            // reports an open session, whether or not the stream is connected.
            refreshExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    forEachSessionSafe(new SessionCallback() {

                        @Override
                        public void apply(Session session) {
                            if (session.client.isSessionOpen()) {
                                session.client.sendKeepAlive();
                            }
                        }

                    }, false, true, decodeString(1306, 9, (byte) -100));
                }
            }, 30, 30, TimeUnit.SECONDS);
            
            Thread thread = Thread.currentThread();
            
            // One encoder frame: 352 frames × 2 channels × 2 bytes = 1408 bytes.
            byte[] buffer = new byte[1408];

            while (!thread.isInterrupted()) {

                // Waits until a full frame of PCM is buffered; awaitData returning false leaves
                // this loop, and the check below decides whether to stop.
                while (!thread.isInterrupted() && ringBuffer.getSize() < buffer.length) {
                    if (!ringBuffer.awaitData()) {
                        break;
                    }
                }

                if (thread.isInterrupted()) {
                    break;
                }

                ringBuffer.read(buffer, 0, buffer.length);

                Packet packet;
                // The slot is claimed under the pool monitor, so the resend search never sees the
                // index mid-update.
                synchronized(packetPool) {
                    packet = packetPool[packetIndex];
                    packetIndex = (packetIndex + 1) % packetPool.length;
                    // -1 hides the slot from resend lookups while it is overwritten; sendLoop sets
                    // the real sequence when it goes out.
                    packet.sequence = -1;
                }

                // Encoded audio starts at byte 12, after the header area.
                int packetSize = encoder.encode(buffer, packet.data, 12);
                
                packet.length = 12 + packetSize;

                
                try {
                  // Blocks while 10 packets are queued, so encoding runs at most 10 packets ahead
                  // of the sender; an interrupt here ends the run.
                  packetQueue.put(packet);
                } catch (InterruptedException ex) {
                    thread.interrupt();
                }
                
            } 
            
            // Packets encoded but not yet sent are dropped.
            packetQueue.clear();

            scheduledExecutor.shutdown();
            refreshExecutor.shutdown();

            // Clears this thread's interrupt flag so awaitTermination below can wait instead of
            // throwing at once.
            Thread.interrupted();
            try {
                // Waits at most one packet period for a running sendLoop tick to finish.
                scheduledExecutor.awaitTermination(7981859L, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {

            }

            // The next run begins with a flagged sync packet and the first-packet marker again.
            frameCount = 0;

            // MESSAGE_FLUSH: when a restart is expected, sessions get the current sequence
            // and timestamp reported.
            if (restartOnFinish) {
                handler.sendEmptyMessage(MESSAGE_FLUSH);
            }

            // MESSAGE_TIMEOUT: sessions are disconnected after 2 s unless a new stream run
            // starts first and removes this message.
            handler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 2000);

            Log.d(TAG, decodeString(767, 20, (byte) 19));
            
        }
    };

    /**
     * Starts the handler thread at once; the handler, and with it every message, runs there until
     * stop quits it.
     */
    public AirPlayStreamer(Context context, ListeningExecutorService executor) {
        
        this.context = context;
        this.executor = executor;
        
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        
        handler = new Handler(handlerThread.getLooper(), messageCallback);
        
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        // Not reference counted, so the single release in stopStreaming undoes any number of
        // acquires.
        wifiLock.setReferenceCounted(false);

    }

    /**
     * Visits only stream-connected, non-timed-out sessions, each under its own monitor.
     */
    private void forEachSession(SessionCallback callback, String tag) {
        forEachSessionSafe(callback, true, true, tag);
    }

    /**
     * Runs callback on a snapshot of sessions. checkConnection skips sessions that are not
     * stream-connected or are timed out; shouldSynchronize holds each session's monitor during its
     * call. Exceptions are caught and logged with tag per session, so one failing session does not
     * stop the rest.
     */
    private void forEachSessionSafe(final SessionCallback callback, final boolean checkConnection,
            boolean shouldSynchronize, final String tag) {
        
        SessionCallback query = new SessionCallback() {
            
            @Override
            public void apply(Session session) {
                
                if (checkConnection) {
                    if (!session.client.isStreamConnected() || session.isTimedOut()) {
                        return;
                    }
                }
                
                try {
                    
                    callback.apply(session);
                    
                } catch (Exception ex) {
                    Log.e(TAG, tag + decodeString(1348, 6, (byte) -3), ex);
                }
            }
        };
        
        for (Session session : snapshotSessions()) {
            
            if (shouldSynchronize) {
                
                try {

                    synchronized (session) {
                        query.apply(session);    
                    }
                    
                } catch (Exception ex) {
                    Log.e(TAG, tag + decodeString(1348, 6, (byte) -3), ex);
                }
                
            } else {
                
                try {

                    query.apply(session);    
                    
                } catch (Exception ex) {
                    Log.e(TAG, tag + decodeString(1348, 6, (byte) -3), ex);
                }
                
            }
        }
        
    }

    /**
     * Encrypts in place from offset + 12; e.g. length 1012 gives cryptSize 1000, so 992 bytes are
     * encrypted and the last 8 are left as they are. doFinal returns the cipher to its initialized
     * state, so every packet starts again from the same IV.
     */
    private void encryptPacket(byte[] buffer, int offset, int length) {
        
        // only whole 16-byte blocks after the 12-byte header are encrypted
        int cryptSize = length - 12;
        try {
            // The sender thread and the control thread both call this with the one shared cipher.
            synchronized (cipher) {
                
                cipher.doFinal(buffer, offset + 12, cryptSize - cryptSize % 16, buffer, offset + 12);
            }
            
        } catch (Exception ex) {
            Log.e(TAG, decodeString(1136, 12, (byte) -123), ex);
        }
    }

    /**
     * Fills syncBuffer with 4 header bytes, the timestamp two seconds back (88200 = 2 × 44100
     * frames), the current clock reading and the current timestamp, then sends it from
     * controlSocket to each connected session's control address. The first sync of a run puts 0x90
     * instead of 0x80 in byte 0.
     */
    private void sendSyncPacket(boolean first) {
        
        // Rewinds the writer to the start of syncBuffer for each sync.
        syncWriter.setBitCount(0);

        syncWriter.writeByte(first ? 0x90 : 0x80);
        syncWriter.writeByte(0xd4);
        syncWriter.writeByte(0x00);
        syncWriter.writeByte(0x07);
        syncWriter.writeInt(timestamp - 88200);

        syncWriter.writeLong(clock.getNtpTime());
        syncWriter.writeInt(timestamp);
        
        // Sessions are not locked here; this runs on the sender thread once every 126 packets.
        forEachSessionSafe(new SessionCallback() {

            @Override
            public void apply(Session session) {
                syncPacket.setSocketAddress(session.client.getControlAddress());
                Log.d(TAG, decodeString(1315, 9, (byte) 40) + toDebugString(syncBuffer));
                try {
                    controlSocket.send(syncPacket);
                } catch (IOException e) {
                    Log.e(TAG, decodeString(1081, 14, (byte) 80) + decodeString(1348, 6, (byte) -3), e);
                }
            }
            
        }, true, false, decodeString(1081, 14, (byte) 80));
        
    }

    /**
     * Encrypts data with a public key rebuilt on each call from a 512-character base-16 modulus,
     * at most 2048 bits, and a decimal exponent; startSockets uses it once per setup to wrap the
     * new session key.
     */
    private byte[] rsaEncrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        
        BigInteger modulus = new BigInteger(decodeString(0, 512, (byte) -48), 16);
        BigInteger exponent = new BigInteger(decodeString(1365, 5, (byte) 124));
        
        KeyFactory keyFactory = KeyFactory.getInstance(decodeString(1373, 3, (byte) -44));
        PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
        Cipher rsa = Cipher.getInstance(decodeString(593, 35, (byte) 79));

        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        
        return rsa.doFinal(data);
    }
    
    private static String toDebugString(byte[] data) {
        return "";
    }
    
    /**
     * Copies the values under the map's lock so callers can iterate, and call slow client methods,
     * without holding it.
     */
    private Session[] snapshotSessions() {
        synchronized (sessions) {
            return sessions.values().toArray(new Session[0]);
        }
    }
    
    /**
     * Example: timestamp 1,000,000, positionMicros 2,000,000 and duration 180,000 ms give start
     * 1,000,000 − 88,200 = 911,800 and end 911,800 + 7,938,000 = 8,849,800. A Bundle without the
     * duration key yields 0, making end equal start; metadata must already be set, or getLong is
     * called on null.
     */
    private Progress getTimingInfo() {
        synchronized (stateLock) {
            long duration = metadata.getLong("android.media.metadata.DURATION");
            
            long endTimestamp = timestamp;
            long startTimestamp = endTimestamp - (long)((positionMicros / 1e6) * SAMPLE_RATE);
            long endFrames = startTimestamp + (long)((duration / 1e3) * SAMPLE_RATE);
            
            return new Progress(startTimestamp, endTimestamp, endFrames);
        
        }
    }

    /**
     * Sets up everything shared by all sessions, once per initialized period: a random key and IV,
     * the cipher and their encoded forms, random starting sequence and timestamp, the packet pool
     * and queue, the encoder, and the two UDP sockets with their reader threads. Runs under
     * initLock and returns at once when already initialized.
     */
    private void startSockets() throws Exception {

        synchronized (initLock) {
            
            if (initialized) {
                return;
            }
            
            SecureRandom random = new SecureRandom();
            
            byte[] key = new byte[16];
            byte[] initialVector = new byte[16];
            random.nextBytes(key);
            random.nextBytes(initialVector);
            
            cipher = Cipher.getInstance(decodeString(955, 17, (byte) 62));
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, decodeString(1370, 3, (byte) 56)), 
                    new IvParameterSpec(initialVector));

            encodedKey = Base64.encodeToString(rsaEncrypt(key), Base64.NO_PADDING | Base64.NO_WRAP);
            encodedIv = Base64.encodeToString(initialVector, Base64.NO_PADDING | Base64.NO_WRAP);
            
            frameCount = 0;
            // nextInt(0xFFFF) yields 0 to 65534.
            sequenceNumber = random.nextInt(0xFFFF);
            timestamp = RandomUtils.nextLong(random, 0xFFFFFFFFL);
 
            BitWriter writer = new BitWriter(null);
            long sourceId = RandomUtils.nextLong(random, 0xFFFFFFFFL);
            
            packetPool = new Packet[PACKET_POOL_SIZE];
            for (int i = 0; i < packetPool.length; i++) {
                Packet packet = new Packet();
                // Bit offset 64 is byte 8: every slot carries the same random source id in bytes 8
                // to 11 until the next setup.
                writer.setBuffer(packet.data, 64);
                writer.writeInt(sourceId);
                                    
                packetPool[i] = packet;
            }
            packetIndex = 0;
            
            packetQueue = new ArrayBlockingQueue<Packet>(10);
            
            encoder = new ALACEncoder();
            
            encoder.init(SAMPLE_RATE, CHANNEL_COUNT, 16, FRAME_SIZE);
            
            // Probes ports upward from 6001 until a bind succeeds or 65000 is reached.
            int nextPort = 6001;

            do {
                try {
                    controlSocket = new DatagramSocket(nextPort);
                } catch (Exception e) {
                    nextPort++;
                }
            } while (controlSocket == null && nextPort < 65000);

            // The timing search starts one above the control port's value: if 6001 is taken,
            // control binds 6002 and timing tries 6003 first.
            nextPort++;
            
            do {
                try {
                    timingSocket = new DatagramSocket(nextPort);
                } catch (Exception e) {
                    nextPort++;
                }
            } while (timingSocket == null && nextPort < 65000);
            
            // Reached only when a search ran to 65000 without binding.
            if (controlSocket == null || timingSocket == null) {
                throw new IllegalStateException(decodeString(1021, 16, (byte) 11));
            }

            controlPort = ((InetSocketAddress) controlSocket.getLocalSocketAddress()).getPort();
            timingPort = ((InetSocketAddress) timingSocket.getLocalSocketAddress()).getPort();
            
            controlThread = new Thread(receiveLoop);
            controlThread.start();
            
            timingThread = new Thread(timingLoop);
            timingThread.start();
            
            // Set last, so an exception before it leaves initialized false and the next addSession
            // runs the setup again.
            initialized = true;
            
        }
    }

    /**
     * Closes each socket before joining its thread: close makes the blocked receive throw, which
     * ends that loop, whereas joining first would wait on a receive that may never return. Then
     * drops the pool, queue, encoder and crypto state so the next startSockets builds new ones
     * with a new key.
     */
    private void stopSockets() {
        
        synchronized (initLock) {
            if (controlSocket != null) {
                controlSocket.close();
            }
            try {

                if (controlThread != null) {
                    controlThread.join();
                }
            } catch (InterruptedException ex) {
                Log.e(TAG, decodeString(1269, 10, (byte) 31), ex);
            } finally {
                controlSocket = null;
                controlThread = null;
            }

            if (timingSocket != null) {
                timingSocket.close();
            }

            try {

                if (timingThread != null) {
                    timingThread.join();
                }

            } catch (InterruptedException ex) {
                Log.e(TAG, decodeString(1269, 10, (byte) 31), ex);
            } finally {
                timingSocket = null;
                timingThread = null;
            }

            packetPool = null;
            packetQueue = null;
            
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }

            encodedIv = null;
            encodedKey = null;
            cipher = null;

            initialized = false;
        }
    }

    /**
     * Reads one control datagram, ties it to the session whose control address sent it, and
     * answers a resend request by sending again every requested packet still in the pool.
     * Datagrams from unknown addresses are logged and dropped.
     */
    private void handleControlPacket() throws IOException {

        // Restores the 8-byte receive buffer, since a resend reply below points receivePacket at
        // sendBuffer.
        receivePacket.setData(receiveBuffer);

        controlSocket.receive(receivePacket);

        Session session = null;
        synchronized (sessions) {
            for (Session s : sessions.values()) {
                // Matches the sender's full address, IP and port, against each client's control
                // address.
                if (receivePacket.getSocketAddress().equals(s.client.getControlAddress())) {
                    session = s;
                    break;
                }
            }
        }
        
        if (session == null) {
            Log.d(TAG, decodeString(512, 45, (byte) -95) + receivePacket.getSocketAddress());
            return;
        }
        
        // Any datagram from a known session counts as activity, resend request or not.
        session.touch();
        
        // Decided per requesting session, so resent packets are encrypted only for authenticated
        // ones.
        boolean encrypted = session.client.isAuthenticated();

        receiveReader.setBitPosition(0);

        int b1 = receiveReader.readByte() & 0xFF;
        // The top bit of byte 1 is masked off, so 0x55 and 0xd5 both match.
        int b2 = receiveReader.readByte() & 0x7F;

        // resend request: look up the requested packets in the pool and send them again
        if (b1 == 0x80 && b2 == 0x55) {

            // Skips bytes 2 and 3; bytes 4 and 5 give the first missing sequence, bytes 6 and 7
            // the count.
            receiveReader.readShort();

            int startSequence = receiveReader.readShort() & 0xFFFF;
            int count = receiveReader.readShort() & 0xFFFF;

            Log.d(TAG, decodeString(1204, 11, (byte) -102) + toDebugString(receiveBuffer) + decodeString(1052, 15, (byte) 121) + startSequence + decodeString(1333, 8, (byte) 58) + count);

            Packet[] packets = null;
            int firstIndex = 0;
            synchronized (packetPool) {
                packets = packetPool;
                firstIndex = packetIndex;

                int startIndex = -1;
                int serverStartSequence = 0;

                // Walks the pool backwards from the slot before the next one to be written, so the
                // newest packets come first and all 250 slots are visited once; negative indices
                // wrap by adding the pool length.
                for (int i = firstIndex - 1; i >= firstIndex - packets.length; i--) {

                    int index = (i >= 0) ? i : packets.length + i;
                    Packet rpacket = packets[index];

                    // Keeps the oldest packet still in the requested range; the scan stops early
                    // only when the exact start sequence is found. Offsets from the start are taken
                    // modulo 2^16, as the sequence wraps.
                    if ((rpacket.sequence >= 0) && (((rpacket.sequence - startSequence) & 0xFFFF) < count)) {
                        serverStartSequence = rpacket.sequence;
                        startIndex = index;

                        if (rpacket.sequence == startSequence) {
                            break;
                        }
                    }
                }

                if (startIndex == -1) {
                    Log.d(TAG, decodeString(557, 36, (byte) -57) + startSequence + decodeString(1226, 11, (byte) 120) + sequenceNumber + decodeString(1380, 1, (byte) 63));

                } else {

                    // Example: start 100, count 5; if the oldest match in the pool is 102, two are
                    // gone, serverResendCount = 5 − 2 = 3, and slots startIndex to startIndex + 2
                    // are sent. The mask keeps this right across the 16-bit wrap.
                    int serverResendCount = count - ((serverStartSequence - startSequence) & 0xFFFF);

                    for (int i = startIndex; i < startIndex + serverResendCount; i++) {
                        // Wraps forward past the end of the pool.
                        int index = i < packets.length ? i : i - packets.length;

                        Packet rpacket = packets[index];

                        // Rechecked because a slot inside the span can hold a packet outside the
                        // requested range.
                        if ((rpacket.sequence >= 0) && (((rpacket.sequence - startSequence) & 0xFFFF) < count)) {
                            
                            // Prefix 0x80 0xd6 0x0000, then the whole original packet, header
                            // included.
                            sendWriter.setBuffer(sendBuffer, 0);
                            sendWriter.writeByte(0x80);
                            sendWriter.writeByte(0xd6);
                            sendWriter.writeShort(0x0000);
                            
                            System.arraycopy(rpacket.data, 0, sendBuffer, 4, rpacket.length);
                            
                            if (encrypted) {
                                // Starts at byte 4 of sendBuffer, so encryption skips the prefix
                                // and the copied 12-byte header.
                                encryptPacket(sendBuffer, 4, rpacket.length);
                            }

                            // receivePacket still holds the requester's address from receive, so
                            // the reply goes back to it.
                            receivePacket.setData(sendBuffer, 0, rpacket.length + 4);
                            controlSocket.send(receivePacket);

                            Log.d(TAG, decodeString(1193, 11, (byte) -25) + rpacket.sequence);

                        }
                    }
                }
            }

        }

    }

    /**
     * Reads one timing datagram; for a request it touches the matching session and answers in
     * place with the request's time echoed plus the current clock reading. Other packet types are
     * only logged.
     */
    private void handleTimingPacket() throws IOException {
        
        timingSocket.receive(timingPacket);

        timingReader.setBitPosition(0);

        int b1 = timingReader.readByte() & 0xFF;
        // The top bit of byte 1 is masked off, so 0x52 and 0xd2 both match.
        int b2 = timingReader.readByte() & 0x7F;

        // timing request: answer with the request's send time and the current clock
        if (b1 == 0x80 && b2 == 0x52) {

            Log.d(TAG, decodeString(1297, 9, (byte) -29) + toDebugString(timingBuffer));
            
            synchronized (sessions) {
                for (Session session : sessions.values()) {
                    SocketAddress addr = timingPacket.getSocketAddress();
                    InetSocketAddress receiveAddress = session.client.getReceiveAddress();
                    // Matches on the full address, or on IP alone when the port differs from the
                    // client's receive address.
                    if (addr.equals(receiveAddress)
                            || (receiveAddress != null && (addr instanceof InetSocketAddress) && ((InetSocketAddress)addr).getAddress().equals(receiveAddress.getAddress()))) {
                        session.touch();
                        break;
                    }
                }
            }
            
            // Skips bytes 2 to 23; the request's last 64-bit value, bytes 24 to 31, becomes the
            // reply's first timestamp.
            timingReader.readShort();
            timingReader.readInt();
            timingReader.readLong();
            timingReader.readLong();
            long sendTimestamp = timingReader.readLong();

            // The reply overwrites the request in timingBuffer: 4 header bytes, 4 zero bytes, the
            // echoed time, then the current clock reading twice.
            timingWriter.setBitCount(0);

            timingWriter.writeByte(0x80);
            timingWriter.writeByte(0xd3);
            timingWriter.writeByte(0x00);
            timingWriter.writeByte(0x07);

            timingWriter.writeByte(0x00);
            timingWriter.writeByte(0x00);
            timingWriter.writeByte(0x00);
            timingWriter.writeByte(0x00);

            timingWriter.writeLong(sendTimestamp);

            long now = clock.getNtpTime();

            timingWriter.writeLong(now);
            timingWriter.writeLong(now);

            Log.d(TAG, decodeString(1324, 9, (byte) 28) + toDebugString(timingBuffer));

            timingSocket.send(timingPacket);

        } else {

            Log.d(TAG, String.format(decodeString(628, 30, (byte) -67), b1, b2));

        }
    }

    /**
     * All or nothing: the remaining bytes are copied only when they all fit, and the returned
     * count is what was consumed. E.g. 4096 remaining with 3000 free returns 0 and leaves data's
     * position unchanged; an empty buffer also returns 0.
     */
    public int writeAudio(ByteBuffer data) {
        
        if (data.hasRemaining()) {

            int length = data.remaining();
            
            if (ringBuffer.getFreeSpace() >= length) {
                byte[] buffer = new byte[length];
                data.get(buffer);
                ringBuffer.write(buffer, 0, length);
                
                return length;
                
            } else {
                
                return 0;
                
            }
        }
        return 0;
    }

    /**
     * Removes the session from the map at once, so send loops stop seeing it, and throws
     * IllegalStateException for an unknown id. The network work runs on the executor: a flush at
     * the current position when the stream is live, then a disconnect when the session is open.
     */
    public ListenableFuture<Void> removeSession(final String sessionId) {
        synchronized (sessions) {
            
            final Session session = sessions.remove(sessionId);
            if (session == null) {
                throw new IllegalStateException(decodeString(1109, 14, (byte) 36));
            }

            return executor.submit(new Callable<Void>() {

                @Override
                public Void call() {
                    
                    if (session.client.isSessionOpen()) {

                        if (session.client.isStreamConnected() && !session.isTimedOut()) {

                            try {

                                long start = System.currentTimeMillis();

                                session.client.flush(sequenceNumber, timestamp);
                                
                                Log.d(TAG, session.name + decodeString(1123, 13, (byte) 79) + (System.currentTimeMillis() - start) + decodeString(1378, 2, (byte) -39));

                            } catch (Exception ex) {
                                Log.e(TAG, decodeString(1215, 11, (byte) -5), ex);
                            }
                        }

                        long start = System.currentTimeMillis();

                        session.client.disconnect();

                        Log.d(TAG, sessionId + decodeString(885, 18, (byte) 12) + (System.currentTimeMillis() - start) + decodeString(1378, 2, (byte) -39));

                    }

                    return null;
                }
                
            });
        }
    }

    /**
     * On the executor: makes sure the shared setup exists, connects the client at the current
     * sequence and timestamp, reads its volume and send options, then adds it to the map. A failed
     * connect disconnects the client, tears the setup down if no session remains and fails the
     * future.
     */
    public ListenableFuture<Void> addSession(final String sessionId, final UdpSessionClient client) {
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // Does the setup only for the first session after a stopSockets; later calls
                // return at once.
                startSockets();

                // Credentials and local ports must be set before connect.
                client.setCredentials(encodedKey, encodedIv);
                client.setLocalPorts(controlPort, timingPort);
                
                try {

                    client.connect(sequenceNumber, timestamp);
                    
                } catch (Exception ex) {
                    try {
                        client.disconnect();
                    } catch (Exception ex2) {
                        
                    }
                    
                    synchronized (sessions) {
                        if (sessions.size() == 0) {
                            stopSockets();
                        }
                    }
                    // The session is never added; the returned future fails with this exception.
                    throw ex;
                    
                }

                Session session = new Session(sessionId, client);
                
                try {
                  
                    session.volume = client.getVolume();
                    
                } catch (Exception ex) {
                    Log.e(TAG, decodeString(787, 20, (byte) 89), ex);
                }
                
                
                // The property value is split on a decoded separator into options; membership of
                // three decoded names turns on text, artwork and progress.
                String value = client.getProperty(decodeString(1376, 2, (byte) -33));
                
                // Without the property all three flags stay false.
                if (value != null) {
                    List<String> options = Arrays.asList(value.split(decodeString(1381, 1, (byte) -81)));
                    
                    session.sendTextMetadata = options.contains(decodeString(1383, 1, (byte) -59));
                    session.sendArtwork = options.contains(decodeString(1382, 1, (byte) 86));
                    session.sendProgress = options.contains(decodeString(1384, 1, (byte) -75));
                }
                
                synchronized (sessions) {
                    sessions.put(sessionId, session);
                }
                
                // Runs a start that startStreaming deferred because no session existed.
                synchronized (stateLock) {
                    
                    if (pendingStart) {
                        pendingStart = false;
                        // stateLock is reentrant, so startStreaming can take it again here.
                        startStreaming();
                    }
                }

                return null;
            }
        });
    }

    /**
     * Shuts the streamer down: schedules removal of every session, stops the stream thread, closes
     * sockets and threads, then clears pending messages and quits the handler thread, which cannot
     * be restarted.
     */
    public void stop() {
        synchronized (sessions) {
            // Iterates a copy of the keys because removeSession removes from the map; each
            // removal's network work runs on the executor.
            for (String name : new ArrayList<String>(sessions.keySet())) {
                removeSession(name);
            }
        }
        
        stopAndWait();
        stopSockets();
        
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }

    /**
     * Stores the volume in every current session, keeping only its low eight bits, then replaces
     * any pending volume message with one new message.
     */
    public void setSessionVolume(int volume) {
        for (Session session : snapshotSessions()) {
            session.volume = (byte)volume;
        }
      
        // Removing first turns a burst of changes into a single send.
        handler.removeMessages(MESSAGE_SEND_VOLUME);
        handler.sendEmptyMessage(MESSAGE_SEND_VOLUME);
    }

    /**
     * Records the position and queues either a progress-only update or a full metadata message,
     * replacing any pending message of the same kind. The Progress is built now, under stateLock,
     * from the current stream timestamp.
     */
    public void setPosition(long newPositionMicros, boolean progressOnly) {
        
        synchronized (stateLock) {
            
            positionMicros = newPositionMicros;
            
            if (progressOnly) {
                handler.removeMessages(MESSAGE_SEND_PROGRESS);
                handler.sendMessage(handler.obtainMessage(MESSAGE_SEND_PROGRESS, 0, 0, getTimingInfo()));
            } else {
                handler.removeMessages(MESSAGE_SEND_METADATA);
                handler.sendMessage(handler.obtainMessage(MESSAGE_SEND_METADATA, new Object[] { metadata, getTimingInfo() }));
            }
        }
        
    }
    
    /**
     * Sets the Bundle later read by getTimingInfo and the metadata message, and clears
     * metadataSent on every session so the next metadata message sends everything again.
     */
    public void setMetadata(Bundle newMetadata) {
        synchronized (stateLock) {
            this.metadata = newMetadata;
            
            for (Session session : snapshotSessions()) {
                session.metadataSent = false;
            }
        }
    }

    /**
     * Interrupts the stream thread and waits for it under stateLock, then releases the Wi-Fi lock;
     * restart decides whether the thread sends MESSAGE_FLUSH on exit. No-op when nothing is
     * streaming.
     */
    public void stopStreaming(boolean restart) {
        synchronized (stateLock) {
            if (streamThread != null) {
                restartOnFinish = restart;
                
                long start = System.currentTimeMillis();
                
                streamThread.interrupt();
                try {
                    streamThread.join();
                } catch (InterruptedException ex) {
                    Log.e(TAG, decodeString(1269, 10, (byte) 31), ex);
                }
                
                Log.d(TAG, decodeString(1237, 11, (byte) -79) + (System.currentTimeMillis() - start));
                
                streamThread = null;
                
                
                try {
                    
                    wifiLock.release();
                    
                } catch (Exception ex) {
                    Log.e(TAG, decodeString(702, 22, (byte) -55), ex);
                }

                
            }

        }
    }
    
    /**
     * Returns 0 for an unknown session id.
     */
    public byte getSessionVolume(String sessionId) {
        synchronized(sessions) {
            Session session = sessions.get(sessionId);
            
            if (session != null) {
                return session.volume;
            }
        }
        return 0;
    }

    /**
     * Starts a stream thread unless one is running. With no sessions it only sets pendingStart,
     * and addSession starts streaming after adding the next one.
     */
    public void startStreaming() {
        synchronized (stateLock) {
            
            if (streamThread != null) {
                return;
            }
            
            synchronized(sessions) {
                if (sessions.size() == 0) {
                    pendingStart = true;
                    return;
                }
            }
            
            try {
                wifiLock.acquire();
            } catch (Exception ex) {
                Log.e(TAG, decodeString(680, 22, (byte) 50), ex);
            }
            
            restartOnFinish = true;
            streamThread = new Thread(streamLoop, decodeString(1148, 12, (byte) -122));
            streamThread.start();

        }

    }

    /**
     * Stops with restartOnFinish true, so the stream thread sends MESSAGE_FLUSH as it ends.
     */
    public void stopAndWait() {
        stopStreaming(true);
    }
    
    /**
     * Drops buffered PCM; while streaming it also stops and starts a new run, which reconnects
     * only sessions that are stale.
     */
    public void resetBuffer () {
        synchronized (stateLock) {

            ringBuffer.clear();
            
            if (streamThread != null) {
                stopAndWait();
                startStreaming();
            }
        }
    }

    // each byte is XOR-chained with its predecessor in the table and the given key
    private static String decodeString(int startIndex, int length, byte encodeVariant) {
        
        byte[] result = new byte[length];

        for (int i = result.length - 1; i >= 0; --i) {

            int tidx = startIndex + i;
            
            // Works from the last byte back; for table index t the result is table[t] XOR table[t
            // − 1] XOR the key, and index 0 uses the key alone in place of the predecessor term.
            byte b  = (byte) (tidx > 0 ? stringTable[tidx - 1] ^ encodeVariant : encodeVariant);
            b = (byte) (stringTable[tidx] ^ b);

            result[i] = b;

        }

        // new String uses the platform's default charset.
        return new String(result);
    }

}
