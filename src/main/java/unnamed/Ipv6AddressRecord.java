/*
 * AAAA record data: read copies exactly 16 bytes from the stream whatever rdLength says, getRdata
 * returns that array itself, and toString prints it as eight colon-separated hex groups.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Ipv6AddressRecord implements RecordData {
    private byte[] address;

    @Override
    public void read(DataInputStream input, byte[] message, int rdLength) throws IOException {
        address = new byte[16];
        input.readFully(address);
    }

    @Override
    public byte[] getRdata() {
        return address;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        for (int i = 0; i < address.length; i += 2) {
            if (i != 0)
                s.append(':');

            // Each group joins two bytes big-endian without leading zeros, e.g. 0x00,0x0d gives
            // "d", and runs of zero groups are not shortened.
            s.append(Integer.toHexString(((address[i] & 0xff) << 8) + (address[i + 1] & 0xff)));
        }

        return s.toString();
    }
}
