/*
 * Builds DNS messages byte by byte and checks DnsMessage.parse and toByteArray against them. The
 * header counts decide how many questions and records are read, and into which section each record
 * goes. Compressed names are followed through the message, a record of an unknown type keeps no
 * data, and a query writes only its questions. The record helper writes one resource record with a
 * TTL of 120 and a length-prefixed data field.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class DnsMessageTest {

    private static void record(DataOutputStream out, byte[] name, int type, int dnsClass,
            byte[] data) throws Exception {
        out.write(name);
        out.writeShort(type);
        out.writeShort(dnsClass);
        out.writeInt(120);
        out.writeShort(data.length);
        out.write(data);
    }

    @Test
    public void repliesAreReadByTheHeaderCounts() throws Exception {
        // A compression pointer to offset 12, where the question name starts right after the
        // 12-byte header.
        byte[] pointer = {(byte) 0xC0, 12};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0x12, 0x34, (byte) 0x84, 0, 0, 1, 0, 3, 0, 1, 0, 1});
        out.write(DnsNameCodec.encodeName("tv._raop._tcp.local"));
        out.writeShort(255);
        out.writeShort(0x8001); // unicast-response bit
        // NSEC is unknown: skipped by its length
        record(out, pointer, 47, 0x8001, new byte[] {1, 2, 3, 4, 5});
        // SRV with the cache-flush bit; target "h.local" has 2 spare bytes its reader ignores
        record(out, pointer, 33, 0x8001, new byte[] {0, 0, 0, 0, 0x1B, 0x58,
                1, 'h', 5, 'l', 'o', 'c', 'a', 'l', 0, 9, 9});
        // PTR whose target name points into the question
        record(out, DnsNameCodec.encodeName("_raop._tcp.local"), 12, 1,
                new byte[] {(byte) 0xC0, 12});
        // Of the five records, the header counts make the first three the answers, this TXT record
        // the one authority record, and the A record below the one additional record.
        record(out, pointer, 16, 1, new byte[] {3, 'a', '=', 'b'});
        record(out, pointer, 1, 0x8001, new byte[] {127, 0, 0, 1});
        // The buffer is padded past the message with 0xC0 bytes, so parsing must stop after the
        // counted records and never reach the padding.
        byte[] buffer = Arrays.copyOf(bytes.toByteArray(), 8972);
        Arrays.fill(buffer, bytes.size(), buffer.length, (byte) 0xC0);

        DnsMessage message = DnsMessage.parse(buffer);
        assertEquals(1, message.getQuestions().length);
        assertEquals("tv._raop._tcp.local", message.getQuestions()[0].getName());
        assertEquals(DnsProtocol.DnsType.ANY, message.getQuestions()[0].getType());
        // The top bit of the class is set on several records here; masking it off still reads
        // 0x8001 as IN.
        assertEquals(DnsProtocol.DnsClass.IN, DnsProtocol.DnsClass.fromValue(0x8001));

        DnsProtocol[] answers = message.getAnswers();
        assertEquals(3, answers.length);
        assertNull(answers[0].getData());
        assertEquals("tv._raop._tcp.local", answers[1].getName());
        // The port bytes 0x1B, 0x58 give 7000, and the record's owner name comes from the pointer
        // to the question.
        assertEquals(7000, ((SrvRecord) answers[1].getData()).getPort());
        assertEquals("tv._raop._tcp.local", ((PtrRecord) answers[2].getData()).getName());
        DnsProtocol[] additional = message.getAdditionalRecords();
        assertEquals(1, additional.length);
        assertArrayEquals(new byte[] {127, 0, 0, 1}, additional[0].getData().getRdata());
    }

    @Test
    public void queriesCarryOnlyTheirQuestions() throws Exception {
        DnsQuestion question = new DnsQuestion();
        question.setType(DnsProtocol.DnsType.PTR);
        question.setName("_raop._tcp.local.");
        DnsMessage query = new DnsMessage();
        query.setQuestions(new DnsQuestion[] {question});
        // Only the low 16 bits of the id reach the header, so 0x7ABCD is written as 0xAB 0xCD.
        query.setId(0x7ABCD);

        byte[] bytes = query.toByteArray();
        assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0},
                Arrays.copyOf(bytes, 12));
        DnsMessage read = DnsMessage.parse(bytes);
        // The trailing dot given to setName does not come back from parsing.
        assertEquals("_raop._tcp.local", read.getQuestions()[0].getName());
        assertEquals(DnsProtocol.DnsType.PTR, read.getQuestions()[0].getType());
        assertEquals(0, read.getAnswers().length);
    }
}
