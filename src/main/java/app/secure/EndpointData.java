package app.secure;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * What the endpoint server stored on the secure element at setup: the environment code, the
 * endpoint's Seos id and the server URL. Bytes: the code, then "seosId\nurl" in UTF-8.
 */
public class EndpointData {
    public static final int SERVER_DATA_OBJECT_ID = 0x5F10;
    public static final EndpointData EMPTY = new EndpointData(0, "", "");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final int environmentCode;
    private final String seosId;
    private final String directDownloadURL;

    public EndpointData(int environmentCode, String seosId, String directDownloadURL) {
        this.environmentCode = environmentCode;
        this.seosId = seosId;
        this.directDownloadURL = directDownloadURL;
    }

    public static EndpointData fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            return EMPTY;
        }
        String text = new String(Arrays.copyOfRange(bytes, 1, bytes.length), UTF_8);
        int split = text.indexOf('\n');
        if (split < 0) {
            return new EndpointData(bytes[0] & 0xFF, text, "");
        }
        return new EndpointData(bytes[0] & 0xFF, text.substring(0, split), text.substring(split + 1));
    }

    public byte[] toBytes() {
        byte[] text = (seosId + "\n" + directDownloadURL).getBytes(UTF_8);
        byte[] bytes = new byte[text.length + 1];
        bytes[0] = (byte) environmentCode;
        System.arraycopy(text, 0, bytes, 1, text.length);
        return bytes;
    }

    public int getEnvironmentCode() {
        return environmentCode;
    }

    public String getSeosId() {
        return seosId;
    }

    public String getDirectDownloadURL() {
        return directDownloadURL;
    }

    /** True once a server has personalized the endpoint (it holds a Seos id). */
    public boolean isPersonalized() {
        return !seosId.isEmpty();
    }
}
