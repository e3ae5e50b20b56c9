/*
 * Reads four address bytes into a new array on each read; getRdata returns that array itself, and
 * null before read has run.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A data is one IPv4 address of four bytes, handed out raw for InetAddress.getByAddress.
 */
public class ARecord implements RecordData {
    private byte[] address;

    @Override
    public void read(DataInputStream input, byte[] message, int rdLength) throws IOException {
        address = new byte[4];
        input.readFully(address);
    }

    @Override
    public byte[] getRdata() {
        return address;
    }
}
