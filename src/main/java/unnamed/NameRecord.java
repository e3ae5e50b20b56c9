/*
 * Record data holding one domain name, decoded by DnsNameCodec.readName from the stream with the
 * whole message also passed. rdLength is unused and getRdata returns null, so callers read the
 * name through getName.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class NameRecord implements RecordData {
    protected String name;

    @Override
    public void read(DataInputStream input, byte[] message, int rdLength) throws IOException {
        name = DnsNameCodec.readName(input, message);
    }

    @Override
    public byte[] getRdata() {
        return null;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "to \"" + name + "\"";
    }
}
