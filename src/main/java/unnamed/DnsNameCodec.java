package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

public class DnsNameCodec {
/*
A domain name is a sequence of labels, each prefixed with its length byte and
terminated by a zero byte. A length byte whose two top bits are set starts a
two-byte pointer: the remaining 14 bits are an offset into the full message
where the rest of the name is stored.
mDNS labels are raw UTF-8 and may hold a dot, which is written "\." in the dotted form.
*/

    public static String readName(
        DataInputStream stream,
        byte[] fullMessage
    ) throws IOException {
        int len = stream.readUnsignedByte();
        String domainName;

        // Both top bits set mark a two-byte pointer. The low 6 bits here plus the next byte form
        // the offset, e.g. 0xC0 0x0C points to offset 12.
        if ((len & 0xC0) == 0xC0) {
            int offset = ((len & 0x3F) << 8) + stream.readUnsignedByte();
            // Each offset followed is recorded, so a pointer loop throws instead of recursing
            // without end.
            HashSet<Integer> offsets = new HashSet<Integer>();
            offsets.add(offset);
            // A pointer ends the name in the stream: only two bytes are consumed, and the rest is
            // read from the full message.
            domainName = readNameAt(fullMessage, offset, offsets);
        } else if (len != 0) {
            byte[] name = new byte[len];
            stream.readFully(name);
            domainName = new String(name, StandardCharsets.UTF_8).replace(".", "\\.");
            // Later labels are read recursively up to the zero byte. An empty remainder adds no
            // trailing dot.
            String subSequent = readName(stream, fullMessage);

            if (subSequent.length() > 0) {
                domainName += "." + subSequent;
            }
        } else {
            domainName = "";
        }

        return domainName;
    }

    public static String readNameAt(
        byte[] fullMessage,
        int startPos,
        HashSet<Integer> posInMessages
    ) {
        String domainName;
        if (startPos < 0 || startPos >= fullMessage.length) {
            throw new IllegalStateException(
                "Name offset out of range."
            );
        }
        int len = fullMessage[startPos] & 0xFF;

        if ((len & 0xC0) == 0xC0) {
            if (startPos + 1 >= fullMessage.length) {
                throw new IllegalStateException(
                    "Name offset out of range."
                );
            }
            int lOffset = ((len & 0x3F) << 8)
                        + (fullMessage[startPos + 1] & 0xFF);

            // Reaching an offset that was already followed means the pointers form a cycle.
            if (posInMessages.contains(lOffset)) {
                throw new IllegalStateException(
                    "Cyclic offsets detected."
                );
            }

            posInMessages.add(lOffset);
            domainName = readNameAt(fullMessage, lOffset, posInMessages);
        } else if (len != 0) {
            // The label must fit in the bytes after its length byte.
            if (len > fullMessage.length - startPos - 1) {
                throw new IllegalStateException(
                    "Label length out of range."
                );
            }
            domainName = new String(fullMessage, startPos + 1, len, StandardCharsets.UTF_8)
                .replace(".", "\\.");
            String sub = readNameAt(
                fullMessage, startPos + 1 + len, posInMessages
            );

            if (sub.length() > 0) {
                domainName += "." + sub;
            }
        } else {
            domainName = "";
        }
        return domainName;
    }

    public static byte[] encodeName(String name)
    throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(64);
        DataOutputStream dos = new DataOutputStream(os);
        // Splits on each dot not escaped as "\.". The root name "" has no labels.
        String[] labels = name.isEmpty() ? new String[0] : name.split("(?<!\\\\)\\.");

        for (String label : labels) {
            byte[] raw = label.replace("\\.", ".").getBytes(StandardCharsets.UTF_8);
            dos.writeByte(raw.length);
            dos.write(raw);
        }
        dos.writeByte(0);
        dos.flush();

        return os.toByteArray();
    }
}
