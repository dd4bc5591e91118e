/*
 * Exercises the card runtime behind the Applet and JCSystem calls: installing and selecting
 * applets through an ExecutorKeyService channel, transaction rules, transient arrays cleared on
 * deselect and on reset, registration and shareable lookup, and BerTlvCodec's cipher helper.
 * powerOn makes and clears a new channel before each test. The tests also call JCSystem's static
 * methods directly, so the channel and the test work on the same runtime state.
 */
package app.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.util.SeosConstants;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.SystemException;
import javacard.framework.TransactionException;
import javacard.security.AESKey;
import javacard.security.KeyBuilder;

import javacardx.crypto.Cipher;

/** The card runtime behind Applet/JCSystem, driven through ExecutorKeyService as ApduChannel drives it. */
public class CardRuntimeTest {
    private static final byte[] TEST_AID = {(byte) 0xF0, 0x01, 0x02, 0x03, 0x04, 0x05};
    private static final byte[] OTHER_AID = {(byte) 0xF0, 0x01, 0x02, 0x03, 0x04, 0x06};

    private ExecutorKeyService channel;

    /** Registers under its install AID; its process opens a transaction and keeps it open. */
    public static class TestApplet extends Applet implements Shareable {
        /**
         * Set only by getShareableInterfaceObject and never cleared, so its value carries across
         * tests.
         */
        static AID lastClient;
        /**
         * Four-byte arrays, one in each transient pool, watched by the transient test.
         */
        byte[] onDeselect = JCSystem.makeTransientByteArray((short) 4, JCSystem.CLEAR_ON_DESELECT);
        byte[] onReset = JCSystem.makeTransientByteArray((short) 4, JCSystem.CLEAR_ON_RESET);

        @Override
        public void process(APDU apdu) {
            // This transaction is left open; transactionsDoNotNest checks that the depth is back
            // to 0 once process returns.
            JCSystem.beginTransaction();
            byte[] buffer = apdu.getBuffer();
            // Answers two bytes, the transaction depth inside process and whether this call is the
            // SELECT; the runtime adds 9000.
            buffer[0] = JCSystem.getTransactionDepth();
            buffer[1] = (byte) (selectingApplet() ? 1 : 0);
            apdu.setOutgoingAndSend((short) 0, (short) 2);
        }

        static void installAs(byte[] bytes, short offset, byte length) {
            TestApplet applet = new TestApplet();
            // A zero length registers under the install AID; otherwise the given bytes become the
            // AID.
            if (length == 0) {
                applet.register();
            } else {
                applet.register(bytes, offset, length);
            }
        }

        @Override
        public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
            lastClient = clientAID;
            return this;
        }
    }

    private static final KeyRecord TEST_INSTALLER = new KeyRecord() {
        @Override
        public void install(byte[] bytes, Short offset, Byte length) {
            TestApplet.installAs(bytes, offset, length);
        }
    };

    @Before
    public void powerOn() {
        channel = new ExecutorKeyService();
        // Clears whatever an earlier test left behind before any step of this one.
        channel.clearAll();
    }

    private AID aid(byte[] bytes) {
        return channel.toAid(bytes, (short) 0, (byte) bytes.length);
    }

    private byte[] send(String hex) {
        // Converts the hex to bytes, sends it as one command APDU and returns the response with
        // its status word.
        return channel.transmit(new KeyRef(HexUtils.toBytes(hex))).getBytes();
    }

    @Test
    public void seosAppletInstallsSelectsAndAnswersOverTheChannel() {
        AID seos = aid(SeosConstants.getSeosAppletAid());
        // One install parameter byte, 0, for the Seos applet.
        channel.install(seos, new ApduChannel.CreateAppletRecord(), new byte[]{0}, (short) 0, (byte) 1);

        byte[] fci = channel.select(seos).getBytes();
        // The FCI is tag 6F of length 9, holding tag 84 with the seven AID bytes (2 + 7 = 9),
        // followed by 9000.
        assertEquals("6F0984" + "07" + HexUtils.toHex(SeosConstants.getSeosAppletAid()) + "9000", HexUtils.toHex(fci));
        assertEquals("9000", HexUtils.toHex(send("80E000000A0603010203530341424300")));
        // The 06 03 01 02 03 returned here are the same bytes that the 80E0 command's data began
        // with.
        assertEquals("06030102039000", HexUtils.toHex(send("80A6000000")));

        // Installing a second applet under the same AID is refused.
        try {
            channel.install(seos, new ApduChannel.CreateAppletRecord(), new byte[]{0}, (short) 0, (byte) 1);
            fail();
        } catch (SystemException e) {
            assertEquals(0x6F00, e.getReason());
        }
        // Unknown AID: file not found; after a reset no applet is selected any more.
        assertEquals("6A82", HexUtils.toHex(send("00A4040006" + HexUtils.toHex(OTHER_AID))));
        // reset drops the current selection, so the same command now finds no applet.
        channel.reset();
        assertEquals("6986", HexUtils.toHex(send("80A6000000")));
    }

    @Test
    public void transactionsDoNotNestAndProcessLeavesNoneOpen() {
        // Transactions are driven directly here, outside any applet.
        JCSystem.beginTransaction();
        try {
            JCSystem.beginTransaction();
            fail();
        } catch (TransactionException e) {
            assertEquals(TransactionException.IN_PROGRESS, e.getReason());
        }
        // The commit closes the only open transaction, so the following abort has nothing to
        // abort.
        JCSystem.commitTransaction();
        try {
            JCSystem.abortTransaction();
            fail();
        } catch (TransactionException e) {
            assertEquals(TransactionException.NOT_IN_PROGRESS, e.getReason());
        }

        AID test = channel.install(aid(TEST_AID), TEST_INSTALLER, new byte[0], (short) 0, (byte) 0);
        // 01 01 means depth 1 inside process and selectingApplet true during the select.
        assertEquals("01019000", HexUtils.toHex(channel.select(test).getBytes()));
        // Back to 0 although process never committed, so the runtime ends the transaction that
        // process left open.
        assertEquals(0, JCSystem.getTransactionDepth());
        // 01 00 means a fresh transaction at depth 1, and a plain command is not a select.
        assertEquals("01009000", HexUtils.toHex(send("80000000")));
        assertTrue(JCSystem.isAppletActive(test));
    }

    @Test
    public void transientPoolsClearOnDeselectAndOnReset() {
        AID test = channel.install(aid(TEST_AID), TEST_INSTALLER, new byte[0], (short) 0, (byte) 0);
        channel.install(aid(OTHER_AID), TEST_INSTALLER, new byte[0], (short) 0, (byte) 0);
        // getApplet returns the instance TEST_INSTALLER created, so its fields can be watched
        // directly.
        TestApplet applet = (TestApplet) channel.getApplet(test);
        assertEquals(JCSystem.CLEAR_ON_DESELECT, JCSystem.isTransient(applet.onDeselect));
        assertEquals(JCSystem.CLEAR_ON_RESET, JCSystem.isTransient(applet.onReset));
        assertEquals(JCSystem.NOT_A_TRANSIENT_OBJECT, JCSystem.isTransient(new byte[4]));

        channel.select(test);
        Arrays.fill(applet.onDeselect, (byte) 7);
        Arrays.fill(applet.onReset, (byte) 7);
        // Selecting the other applet deselects the first: its CLEAR_ON_DESELECT array is zeroed,
        // while the CLEAR_ON_RESET array keeps its 7s until reset.
        channel.select(aid(OTHER_AID));
        assertArrayEquals(new byte[4], applet.onDeselect);
        assertArrayEquals(new byte[]{7, 7, 7, 7}, applet.onReset);
        channel.reset();
        assertArrayEquals(new byte[4], applet.onReset);

        try {
            JCSystem.makeTransientShortArray((short) 2, (byte) 3);
            fail();
        } catch (SystemException e) {
            assertEquals(SystemException.ILLEGAL_VALUE, e.getReason());
        }
        // Only the exact array classes are zeroed: an Object[] is, an int[] kept in a pool is not.
        MemoryPool pool = new MemoryPool();
        Object[] objects = pool.newObjectArray((short) 1, (byte) 2);
        objects[0] = "x";
        int[] ints = {5};
        pool.typeTwoArrays.add(ints);
        pool.clearPool((byte) 2);
        assertNull(objects[0]);
        assertEquals(5, ints[0]);
    }

    @Test
    public void appletRegistrationAndShareableRules() {
        try {
            // The base Applet.install refuses with 0x6A81 instead of creating an applet.
            Applet.install(new byte[0], (short) 0, (byte) 0);
            fail();
        } catch (ISOException e) {
            assertEquals(0x6A81, e.getReason());
        }
        // register(bArray...) wants 5 to 16 AID bytes.
        try {
            TestApplet.installAs(new byte[]{1, 2, 3, 4}, (short) 0, (byte) 4);
            fail();
        } catch (SystemException e) {
            assertEquals(1, e.getReason());
        }

        AID server = channel.install(aid(TEST_AID), TEST_INSTALLER, new byte[0], (short) 0, (byte) 0);
        // The lookup returns the applet itself; lastClient stays null, so no client AID reached
        // getShareableInterfaceObject.
        assertSame(channel.getApplet(server), JCSystem.getAppletShareableInterfaceObject(server, (byte) 0));
        assertNull(TestApplet.lastClient);
        // An AID with no applet installed gives null rather than an exception.
        assertNull(JCSystem.getAppletShareableInterfaceObject(aid(OTHER_AID), (byte) 0));
    }

    /** 40 bytes, not block aligned, in a two-block scratch area: C1, the head of C2, then C3. */
    @Test
    public void cipherBlockStealsTheLastBlockOfAnUnalignedLength() throws Exception {
        // The same 16-byte key goes into the card cipher and the JCE reference, so their blocks
        // can be compared.
        AESKey key = (AESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128, false);
        key.setKey(new byte[16], (short) 0);
        Cipher cipher = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, false);
        cipher.init(key, Cipher.MODE_ENCRYPT);
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Reference: JCE AES/CBC with an all-zero IV over the data zero-padded to 48 bytes gives
        // C1, C2 and C3.
        javax.crypto.Cipher cbc = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
        byte[] blocks = cbc.doFinal(Arrays.copyOf(data, 48));

        // cipherBlock encrypts in place with a 16-byte block and the 32-byte scratch array, and
        // returns 40: 16 bytes of C1, the first 8 of C2, then the 16 of C3, so the output is as
        // long as the input.
        assertEquals(40, BerTlvCodec.cipherBlock(cipher, (short) 16, data, (short) 0, (short) 40, new byte[32], (short) 0));
        assertEquals(HexUtils.toHex(Arrays.copyOf(blocks, 24)) + HexUtils.toHex(Arrays.copyOfRange(blocks, 32, 48)),
                HexUtils.toHex(data));
    }
}
