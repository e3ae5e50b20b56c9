/*
 * TXT record data: read copies the rdata and splits it into length-prefixed key=value strings. It
 * stores the raw value bytes under keys decoded by decodeString, in wire order, and keys without
 * '=' map to EMPTY_BYTES. A malformed string empties the whole map, and MdnsServiceBrowser copies
 * the map into ServiceInfo.attributes.
 */
package unnamed;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class TxtRecord implements RecordData {
    /**
     * Shared zero-length value for boolean attributes; every such key maps to this one array.
     */
    public static final byte[] EMPTY_BYTES = {};

    private byte[] data;
    private Map<String, byte[]> attributes;

    /**
     * Decodes len bytes from offset as characters of one, two or three bytes, returning null when
     * a multi-byte sequence runs past the end; e.g. 0xC3,0xA9 gives U+00E9.
     */
    private String decodeString(byte[] b, int offset, int len) {
        int off = offset;
        int end = off + len;
        StringBuffer sb = new StringBuffer();

        while (off < end) {
            int v0 = b[off++] & 0xff;
            int v1;

            switch (v0 >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:

                    // One byte character (0xxxxxxx)
                    v1 = v0;
                    break;

                case 12:
                case 13:

                    // Two byte character (110xxxxx 10xxxxxx)

                    if (off < end) {
                        v1 = (v0 & 0x1f) << 6 | b[off++] & 0x3f;

                    } else {
                        return null;
                    }
                    break;

                case 14:

                    // Three byte character (1110xxxx 10xxxxxx 10xxxxxx)

                    if (off + 1 < end) {
                        v1 = ((v0 & 0xF) << 12) | ((b[off++] & 0x3F) << 6) | (b[off++] & 0x3F);

                    } else {
                        return null;
                    }
                    break;

                default:

                    // unmatched bytes

                    if (off + 1 < end) {
                        v1 = (v0 & 0x3f) << 4 | b[off++] & 0xf;

                    } else {
                        return null;
                    }
                    break;

            }

            sb.append((char)v1);
        }

        return sb.toString();
    }

    @Override
    public void read(DataInputStream input, byte[] message, int rdLength) throws IOException {
        // All rdLength bytes are taken at once, so the stream stays aligned even if parsing stops
        // early.
        data = new byte[rdLength];
        input.readFully(data);
        attributes = new LinkedHashMap<>();

        try {
            for (int i = 0; i < data.length;) {
                int offset = i + 1;
                int len = data[i] & 0xff;

                // A zero length byte, or a string running past the rdata, discards everything
                // parsed so far and leaves an empty map.
                if (len == 0 || offset + len > data.length) {
                    attributes.clear();
                    break;
                }

                int sep = 0;

                // Find the separator
                for (; sep < len && data[offset + sep] != '='; sep++);

                String key = decodeString(data, offset, sep);

                // A key cut off in the middle of a character also empties the map.
                if (key == null) {
                    attributes.clear();
                    break;
                }

                if (sep == len) {
                    // Boolean attribute
                    attributes.put(key, EMPTY_BYTES);
                    i = offset + len;
                } else {
                    // Example: length 5 with "a=xyz" gives sep 1, key "a", a 3-byte value "xyz",
                    // and i moves to 6; a repeated key replaces the earlier value.
                    byte[] value = new byte[len - (sep + 1)];
                    System.arraycopy(data, offset + (sep + 1), value, 0, len - (sep + 1));
                    attributes.put(key, value);
                    i = offset + len;
                }
            }
        } catch (Exception e) {
            // Exceptions are logged, and whatever was parsed before them is kept.
            Log.e("TXT", "txt parsing error", e);
        }
    }

    @Override
    public byte[] getRdata() {
        return data;
    }

    public Map<String, byte[]> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append("{ ");

        for (String k: attributes.keySet()) {
            s.append(k);
            s.append(":\'");
            // Values are decoded with the platform default charset here, unlike ServiceInfo, which
            // uses UTF-8.
            s.append(new String(attributes.get(k)));
            s.append("\', ");
        }

        s.append(" }");

        return s.toString();
    }
}
