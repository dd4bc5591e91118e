package app.secure;

/**
 * A single-fragment message: its header byte and body.
 */
public class MessageBody {
    private final byte headerByte;
    private final byte[] body;

    public MessageBody(byte headerByte, byte[] body) {
        this.headerByte = headerByte;
        this.body = body;
    }

    public byte getHeaderByte() {
        return headerByte;
    }

    public byte[] getBody() {
        return body;
    }
}
