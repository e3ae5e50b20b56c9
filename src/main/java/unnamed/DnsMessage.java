/*
 * Builds DNS queries and parses replies into questions, answers and additional records. parse
 * reads the header counts, then each section in order through DnsQuestion and DnsProtocol, passing
 * the whole buffer so compressed names can point back into it. toByteArray writes a header with
 * only the question count set, followed by each question's bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A DNS message: a 12-byte header, then questions, answers, authority and additional records.
 * Queries are written with questions only; replies are parsed by the header counts, so bytes past
 * the message in a larger buffer are never read.
 */
public class DnsMessage {
    private int id;
    private DnsQuestion[] questions = new DnsQuestion[0];
    private DnsProtocol[] answers = new DnsProtocol[0];
    private DnsProtocol[] additionalRecords = new DnsProtocol[0];

    public static DnsMessage parse(byte[] buffer) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(buffer));
        DnsMessage message = new DnsMessage();

        // The header holds six unsigned 16-bit fields in order: id, flags, then the question,
        // answer, authority and additional counts.
        message.id = input.readUnsignedShort();
        input.readUnsignedShort(); // flags
        message.questions = new DnsQuestion[input.readUnsignedShort()];
        message.answers = new DnsProtocol[input.readUnsignedShort()];
        DnsProtocol[] authorities = new DnsProtocol[input.readUnsignedShort()];
        message.additionalRecords = new DnsProtocol[input.readUnsignedShort()];

        for (int i = 0; i < message.questions.length; i++) {
            message.questions[i] = new DnsQuestion();
            // Each question gets the whole buffer as well as the stream, because its name may be a
            // pointer to an earlier offset.
            message.questions[i].read(input, buffer);
        }

        // The authority records are read only to reach the additional section.
        for (DnsProtocol[] section : new DnsProtocol[][] {
                message.answers, authorities, message.additionalRecords }) {
            for (int i = 0; i < section.length; i++)
                section[i] = DnsProtocol.read(input, buffer);
        }

        return message;
    }

    public DnsQuestion[] getQuestions() {
        return questions;
    }

    public DnsProtocol[] getAnswers() {
        return answers;
    }

    public DnsProtocol[] getAdditionalRecords() {
        return additionalRecords;
    }

    public void setQuestions(DnsQuestion[] questions) {
        this.questions = questions;
    }

    public void setId(int id) {
        // The id is masked to 16 bits to fit the header field: 0x12345 is stored as 0x2345.
        this.id = id & 0xFFFF;
    }

    /**
     * A standard query: flags 0 and only the question count set.
     */
    public byte[] toByteArray() throws IOException {
        // 512 is only the buffer's starting capacity; the stream grows if the questions need more.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
        DataOutputStream output = new DataOutputStream(bytes);

        output.writeShort(id);
        // All flags are zero, which is a standard query.
        output.writeShort(0);
        output.writeShort(questions.length);
        // The answer, authority and additional counts are zero, because queries carry questions
        // only.
        output.writeShort(0);
        output.writeShort(0);
        output.writeShort(0);

        for (DnsQuestion question : questions)
            output.write(question.toBytes());

        output.flush();
        return bytes.toByteArray();
    }
}
