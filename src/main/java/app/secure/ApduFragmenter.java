/*
 * Splits outgoing data into fragments that fit one BLE ATT payload and parses incoming fragments
 * back into type, counter and body. setMtu derives two limits: the fragment size (MTU minus ATT
 * overhead) and the chunk size (that minus the one header byte). fragment and toExtensionFragments
 * build outgoing fragments, and parseFragment checks incoming fragments against those limits.
 */
package app.secure;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApduFragmenter {


    private static final Logger LOG = LoggerFactory.getLogger(ApduFragmenter.class);
    public static final int MIN_MTU = 23;
    public static final int ATT_OVERHEAD = 3;
    public static final int HEADER_LENGTH = 1;
    public static final int MAX_MTU = 517;

    /**
     * Largest whole fragment with its header byte; parseFragment rejects anything longer.
     */
    private int maxFragmentBodySize;
    private int maxChunkSize;
    public ApduFragmenter()
    {
        // Starting at the minimum MTU keeps both limits valid before any setMtu call.
        setMtu(MIN_MTU);
    }


    /**
     * Returns a new array with the header at index 0 and the body after it; a null body yields
     * only the header byte.
     */
    private static byte[] prependHeader(byte[] body, byte header) {
        if (body == null) {
            return new byte[]{header};
        } else {
            int count = body.length;
            byte[] prepended = new byte[count + HEADER_LENGTH];

            System.arraycopy(body, 0, prepended, HEADER_LENGTH, count);
            prepended[0] = header;

            return prepended;
        }
    }


    /**
     * Chunks come out in order, each chunkSize long except possibly the last: 45 bytes at size 19
     * give 19, 19 and 7. Empty data gives no chunks.
     */
    private List<byte[]> splitIntoChunks(byte[] data, int chunkSize) {
        List<byte[]> chunks = new ArrayList<>();

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        while (bis.available() > 0) {
            byte[] chunk = new byte[Math.min(chunkSize, bis.available())];

            if (bis.read(chunk, 0, chunk.length) != chunk.length) {
                throw new IllegalStateException("Failed to read bytes from input stream while splitting APDU");
            }

            chunks.add(chunk);


        }

        return chunks;
    }


    /**
     * Out-of-range values throw and leave the limits unchanged. MTU 23 gives fragment size 20 and
     * chunk size 19; MTU 517 gives 514 and 513.
     */
    public void setMtu(int mtu) {
        if (mtu < MIN_MTU || mtu > MAX_MTU) {
            throw new IllegalArgumentException("Illegal MTU size: " + mtu);
        }
        maxFragmentBodySize = mtu - ATT_OVERHEAD;
        maxChunkSize = maxFragmentBodySize - HEADER_LENGTH;

    }


    public List<SeosFragment> toExtensionFragments(MessageBody messageBody) {
        // The body is held to the chunk size so that, with the header byte added, it still fits
        // one fragment.
        if (messageBody.getBody() != null && messageBody.getBody().length > maxChunkSize) {
            throw new IllegalArgumentException("Fragment body max size exceeded. Allowed: " +
                    maxChunkSize + ", recieved: " + messageBody.getBody().length);
        }

        return Collections.singletonList(new SeosFragment(SeosFragment.FragmentType.EXTENSION, 1,
                prependHeader(messageBody.getBody(), messageBody.getHeaderByte())));
    }


    /**
     * Expects at least one byte; the first is the header, the rest the body, which is empty for a
     * one-byte fragment.
     */
    public SeosFragment parseFragment(byte[] fragment) {
        if (fragment.length > maxFragmentBodySize) {
            throw new IllegalArgumentException("Fragment body max size exceeded. Allowed: " +
                    maxFragmentBodySize + ", recieved: " + fragment.length);
        }

        return new SeosFragment(
                SeosFragment.FragmentType.fromHeaderByte(fragment[0]),
                (byte) (fragment[0] & SeosFragment.COUNTER_MASK),
                fragment.length > 1 ? Arrays.copyOfRange(fragment, 1, fragment.length) : new byte[]{});
    }


    /**
     * Each fragment's counter is the number of fragments still to follow: three chunks give
     * INITIAL 2, INTERMEDIATE 1, FINAL 0. Data that fits one chunk goes out whole as STAND_ALONE
     * with counter 0, and empty data yields an empty list because zero chunks take the loop branch
     * with no iterations.
     */
    public List<SeosFragment> fragment(byte[] data) {
        List<SeosFragment> fragments = new ArrayList<>();

        List<byte[]> chunks = splitIntoChunks(data, maxChunkSize);
        int chunkCount = chunks.size();

        if (chunkCount == 1) {
            fragments.add(new SeosFragment(SeosFragment.FragmentType.STAND_ALONE, 0, data));
        } else {
            for (int i = 0; i < chunkCount; i++) {
                SeosFragment sf;
                if (i == 0) {
                    sf = new SeosFragment(SeosFragment.FragmentType.INITIAL, chunkCount - 1, chunks.get(i));
                } else if (i == chunkCount - 1) {
                    sf = new SeosFragment(SeosFragment.FragmentType.FINAL, 0, chunks.get(i));
                } else {
                    sf = new SeosFragment(SeosFragment.FragmentType.INTERMEDIATE, chunkCount - 1 - i, chunks.get(i));
                }

                fragments.add(sf);
            }
        }

        return fragments;
    }


    public int getMaxFragmentBodySize() {
        return maxFragmentBodySize;
    }

}
