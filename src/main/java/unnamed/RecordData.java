/*
 * Contract for record payloads: read fills the object from the stream at its rdata, and getRdata
 * returns raw bytes or null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public interface RecordData {
    public void read(DataInputStream input, byte[] message, int rdLength) throws IOException;

    public byte[] getRdata();
}
