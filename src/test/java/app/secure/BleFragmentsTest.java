/*
 * Checks how ApduFragmenter splits a message into SeosFragments under a given MTU, the limits it
 * puts on MTU and sizes, and how one header byte parses into a fragment type and counter. Each
 * test builds its own fragmenter, so an MTU set by setMtu lasts only for that test.
 */
package app.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.List;

/** ApduFragmenter's sizes and SeosFragment's header rules. */
public class BleFragmentsTest {

    @Test
    public void fragmentSizesFollowTheMtu() {
        ApduFragmenter fragmenter = new ApduFragmenter();
        // At the default MTU a fragment is 20 bytes on the air: one header byte and up to 19 bytes
        // of payload, as the first fragment's 19-byte body and 20-byte toBytes show below.
        assertEquals(20, fragmenter.getMaxFragmentBodySize());

        // 45 bytes split as 19 + 19 + 7. The counter gives the number of fragments still to come:
        // 2, then 1, then 0 on the final one.
        List<SeosFragment> fragments = fragmenter.fragment(new byte[45]);
        assertEquals(3, fragments.size());
        assertEquals(SeosFragment.FragmentType.INITIAL, fragments.get(0).getType());
        assertEquals(2, fragments.get(0).getCounter());
        assertEquals(SeosFragment.FragmentType.INTERMEDIATE, fragments.get(1).getType());
        assertEquals(1, fragments.get(1).getCounter());
        assertEquals(SeosFragment.FragmentType.FINAL, fragments.get(2).getType());
        assertEquals(0, fragments.get(2).getCounter());
        assertEquals(19, fragments.get(0).getBody().length);
        assertEquals(7, fragments.get(2).getBody().length);
        assertEquals(20, fragments.get(0).toBytes().length);

        // 19 bytes still fit one fragment; nothing gives no fragment
        assertEquals(SeosFragment.FragmentType.STAND_ALONE, fragmenter.fragment(new byte[19]).get(0).getType());
        assertTrue(fragmenter.fragment(new byte[0]).isEmpty());

        // At MAX_MTU the body limit is 514, but one byte still goes to the header, so 513 bytes
        // fit a single fragment and 514 need two.
        fragmenter.setMtu(ApduFragmenter.MAX_MTU);
        assertEquals(514, fragmenter.getMaxFragmentBodySize());
        assertEquals(1, fragmenter.fragment(new byte[513]).size());
        assertEquals(2, fragmenter.fragment(new byte[514]).size());

        // 32 fragments count down from 31; a 33rd can't be counted in five bits
        fragmenter.setMtu(ApduFragmenter.MIN_MTU);
        // At MIN_MTU each fragment again carries 19 payload bytes, so 19 × 32 = 608 bytes make
        // exactly 32 fragments, and the first is counted 31.
        assertEquals(31, fragmenter.fragment(new byte[19 * 32]).get(0).getCounter());
        try {
            fragmenter.fragment(new byte[19 * 32 + 1]);
            fail("33 fragments");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void mtuAndSizeLimitsAreEnforced() {
        ApduFragmenter fragmenter = new ApduFragmenter();
        for (int mtu : new int[] {ApduFragmenter.MIN_MTU - 1, ApduFragmenter.MAX_MTU + 1}) {
            try {
                fragmenter.setMtu(mtu);
                fail("MTU " + mtu);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // 21 bytes is one more than the 20-byte fragment that the default MTU allows.
            fragmenter.parseFragment(new byte[21]);
            fail("oversized fragment");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A 20-byte payload plus the 0xE1 byte comes to 21 bytes, which is past the
            // one-fragment limit.
            fragmenter.toExtensionFragments(new MessageBody((byte) 0xE1, new byte[20]));
            fail("oversized extension");
        } catch (IllegalArgumentException expected) {
        }
        // A null payload is accepted and gives one fragment whose body is the 0xE1 byte alone.
        List<SeosFragment> extension = fragmenter.toExtensionFragments(new MessageBody((byte) 0xE1, null));
        assertEquals(1, extension.size());
        assertArrayEquals(new byte[] {(byte) 0xE1}, extension.get(0).getBody());
    }

    @Test
    public void headerByteGivesTypeAndCounter() {
        ApduFragmenter fragmenter = new ApduFragmenter();
        // 0x85 parses as INITIAL with counter 5, taken from the low five bits, and the bytes after
        // the header become the body.
        SeosFragment parsed = fragmenter.parseFragment(new byte[] {(byte) 0x85, 1, 2});
        assertEquals(SeosFragment.FragmentType.INITIAL, parsed.getType());
        assertEquals(5, parsed.getCounter());
        assertArrayEquals(new byte[] {1, 2}, parsed.getBody());
        assertEquals(SeosFragment.FragmentType.INTERMEDIATE, fragmenter.parseFragment(new byte[] {0x1F}).getType());
        assertEquals(SeosFragment.FragmentType.FINAL, fragmenter.parseFragment(new byte[] {0x40}).getType());
        // A header byte with nothing after it gives an empty body, not null.
        assertEquals(0, fragmenter.parseFragment(new byte[] {(byte) 0xC0}).getBody().length);

        // Only 0xE1 is recognised as an extension here; 0xE2 shares its top three bits but is not
        // one.
        SeosFragment extension = fragmenter.parseFragment(new byte[] {(byte) 0xE1, 9});
        assertTrue(extension.isExtension());
        assertFalse(fragmenter.parseFragment(new byte[] {(byte) 0xE2}).isExtension());

        // toBytes and parseFragment round-trip to an equal SeosFragment.
        SeosFragment fragment = new SeosFragment(SeosFragment.FragmentType.FINAL, 3, (byte) 7);
        assertEquals(fragment, fragmenter.parseFragment(fragment.toBytes()));

        // the 0x20 bit belongs to no type but EXTENSION's
        for (byte header : new byte[] {0x20, (byte) 0xA0, 0x60}) {
            try {
                // fromHeaderByte reports an unknown type with EnumConstantNotPresentException
                // rather than IllegalArgumentException.
                SeosFragment.FragmentType.fromHeaderByte(header);
                fail("header " + header);
            } catch (EnumConstantNotPresentException expected) {
            }
        }
        try {
            // Counters stop at 31, the largest five-bit value.
            new SeosFragment(SeosFragment.FragmentType.INITIAL, 32);
            fail("counter 32");
        } catch (IllegalArgumentException expected) {
        }
    }
}
