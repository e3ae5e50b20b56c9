/*
 * Reads one resource record from a DNS message. It decodes the name through DnsNameCodec, reads
 * type, class, TTL and data length, then picks a RecordData class by type to read the data. The
 * stream is marked at the start of the data and reset afterwards, then exactly the data length is
 * skipped, so the next record always starts at the right offset. The enums map wire values to
 * names and return null for values they do not list.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One resource record: the owner name and the data parsed by type. Types without a RecordData
 * class keep null data, and every record is left by its data length, whatever its reader took.
 */
public class DnsProtocol {
    public enum DnsType {
        A(1), CNAME(5), PTR(12), TXT(16), AAAA(28), SRV(33), ANY(255);

        private final int value;

        DnsType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a type that has no name here, such as NSEC.
         */
        public static DnsType fromValue(int value) {
            // A linear search over the few listed types; unlisted values such as NSEC come back as
            // null.
            for (DnsType type : values()) {
                if (type.value == value)
                    return type;
            }

            return null;
        }
    }

    public enum DnsClass {
        IN(1);

        private final int value;

        DnsClass(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The top bit is mDNS's cache-flush (records) or unicast-response (questions) flag, not
         * part of the class. Returns null for other classes.
         */
        public static DnsClass fromValue(int value) {
            for (DnsClass dnsClass : values()) {
                // The flag bit is masked off before comparing: 0x8001 becomes 1, which is IN.
                if (dnsClass.value == (value & 0x7FFF))
                    return dnsClass;
            }

            return null;
        }
    }

    private String name;
    private RecordData data;

    /**
     * Reads name, type, class, TTL and data length, then the data. The stream must be over the
     * whole message from its start, as compressed names point back into it.
     */
    public static DnsProtocol read(DataInputStream input, byte[] message) throws IOException {
        DnsProtocol record = new DnsProtocol();

        // The name is read first; it may follow pointers into message, but it advances the stream
        // only past its own bytes.
        record.name = DnsNameCodec.readName(input, message);
        // An unknown type gives null here, so no RecordData is made and the record keeps null
        // data.
        DnsType type = DnsType.fromValue(input.readUnsignedShort());
        // The class and TTL are read only to move past them; neither is kept.
        input.readUnsignedShort(); // class
        input.readInt(); // TTL
        // rdLength is the size of the data section and the only thing used to find where the next
        // record begins.
        int rdLength = input.readUnsignedShort();

        if (type != null) {
            switch (type) {
                case A:
                    record.data = new ARecord();
                    break;
                case AAAA:
                    record.data = new Ipv6AddressRecord();
                    break;
                case CNAME:
                    record.data = new CnameRecord();
                    break;
                case PTR:
                    record.data = new PtrRecord();
                    break;
                case SRV:
                    record.data = new SrvRecord();
                    break;
                case TXT:
                    record.data = new TxtRecord();
                    break;
                default:
                    break;
            }
        }

        // Name, SRV and AAAA readers ignore rdLength, so the stream goes back to the start of the
        // data and skips exactly rdLength bytes.
        input.mark(rdLength);

        if (record.data != null)
            record.data.read(input, message, rdLength);

        input.reset();
        input.skipBytes(rdLength);

        return record;
    }

    public String getName() {
        return name;
    }

    public RecordData getData() {
        return data;
    }
}
