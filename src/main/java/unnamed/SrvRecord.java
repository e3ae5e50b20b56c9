/*
 * SRV record data: read takes priority, weight and port as unsigned big-endian 16-bit values in
 * that wire order, then the target name through DnsNameCodec. getRdata returns null, and
 * MdnsServiceBrowser reads only the port.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class SrvRecord implements RecordData {
    protected String target;
    protected int port;
    protected int priority;
    protected int weight;

    @Override
    public void read(DataInputStream input, byte[] message, int rdLength) throws IOException {
        priority = input.readUnsignedShort();
        weight = input.readUnsignedShort();
        port = input.readUnsignedShort();
        target = DnsNameCodec.readName(input, message);
    }

    @Override
    public byte[] getRdata() {
        return null;
    }

    public int getPort() {
        return port;
    }
    @Override
    public String toString() {
        return "SRV " + target + ":" + port + " p:" + priority + " w:" + weight;
    }
}
