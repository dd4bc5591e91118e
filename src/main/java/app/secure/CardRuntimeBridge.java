package app.secure;

import java.util.ArrayList;
import java.util.List;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.SystemException;
import javacard.framework.TransactionException;

/**
 * The in-process card runtime behind javacard.framework.Applet and JCSystem: one card per process.
 * Installers are loaded by AID, applets register under an AID, one applet is selected at a time,
 * transactions do not nest, and transient arrays live in a MemoryPool that a reset (type 1) or a
 * deselect (type 2) zeroes.
 */
public final class CardRuntimeBridge {

    /** Java Card reports at most 32767 bytes of any memory. */
    private static final short MAX_REPORTED_MEMORY = Short.MAX_VALUE;
    /** Commit capacity: field writes are not journalled, so the whole reported range is free. */
    private static final short MAX_COMMIT_CAPACITY = Short.MAX_VALUE;

    private static CardRuntimeBridge instance;

    private final List<AID> installerAids = new ArrayList<AID>();
    private final List<KeyRecord> installers = new ArrayList<KeyRecord>();
    private final List<AID> appletAids = new ArrayList<AID>();
    private final List<Applet> applets = new ArrayList<Applet>();
    private MemoryPool memoryPool = new MemoryPool();
    private final APDU apdu = new APDU();

    private AID currentAid;
    private AID previousAid;
    private Applet selected;
    private boolean selecting;
    private byte transactionDepth;
    private byte protocol;

    private CardRuntimeBridge() {
    }

    /** Powers the card on once; later calls keep the card that is there. */
    public static synchronized void init() {
        if (instance == null) {
            instance = new CardRuntimeBridge();
        }
    }

    /** The card, powered on at first use. */
    public static synchronized CardRuntimeBridge instance() {
        init();
        return instance;
    }

    // ---- the runtime as a channel uses it -------------------------------------------------

    public AID currentAid() {
        return currentAid;
    }

    /** Switches the running context to aid (null for the card manager); no select is sent. */
    public void switchContext(AID aid) {
        currentAid = aid;
    }

    public void addInstaller(AID aid, KeyRecord record) {
        int index = indexOf(installerAids, aid);
        if (index >= 0) {
            installers.set(index, record);
        } else {
            installerAids.add(aid);
            installers.add(record);
        }
    }

    public KeyRecord findInstaller(AID aid) {
        int index = indexOf(installerAids, aid);
        return index < 0 ? null : installers.get(index);
    }

    public Applet getApplet(AID aid) {
        int index = indexOf(appletAids, aid);
        return index < 0 ? null : applets.get(index);
    }

    /** Card reset: the selected applet is deselected, open transactions end, transient memory clears. */
    public void reset() {
        if (selected != null) {
            selected.deselect();
        }
        selected = null;
        selecting = false;
        currentAid = null;
        previousAid = null;
        transactionDepth = 0;
        memoryPool.clearPool(JCSystem.CLEAR_ON_RESET);
        memoryPool.clearPool(JCSystem.CLEAR_ON_DESELECT);
    }

    /** Reset that also deletes every applet and installer and frees transient memory. */
    public void clearAll() {
        reset();
        installerAids.clear();
        installers.clear();
        appletAids.clear();
        applets.clear();
        memoryPool = new MemoryPool();
    }

    /** Sends a command APDU; a SELECT by AID (00 A4 04) selects first. */
    public static KeySlot transmitApdu(KeyRef command) {
        return new KeySlot(instance().transmit(command.getBytes()));
    }

    public static KeySlot transmitCommand(KeyRef command) {
        return transmitApdu(command);
    }

    /** Selects aid with a SELECT APDU and gives the applet's answer. */
    public static KeySlot select(AID aid) {
        byte[] aidBytes = new byte[16];
        byte length = aid.getBytes(aidBytes, (short) 0);
        byte[] select = new byte[5 + length];
        select[1] = ISO7816.INS_SELECT;
        select[2] = 0x04;
        select[4] = length;
        System.arraycopy(aidBytes, 0, select, 5, length);
        return new KeySlot(instance().transmit(select));
    }

    public static AID toAid(byte[] buffer, short offset, byte length) {
        return new AID(buffer, offset, length);
    }

    public static void setProtocol(byte protocol) {
        instance().protocol = protocol;
    }

    private synchronized byte[] transmit(byte[] command) {
        if (command.length < 4) {
            return statusOnly(ISO7816.SW_WRONG_LENGTH);
        }
        boolean select = command[0] == 0 && command[1] == ISO7816.INS_SELECT && command[2] == 0x04;
        if (select) {
            AID aid = command.length > 5 ? findAid(command, (short) 5, command[4]) : null;
            if (aid == null) {
                return statusOnly(ISO7816.SW_FILE_NOT_FOUND);
            }
            deselectCurrent();
            Applet applet = getApplet(aid);
            previousAid = currentAid;
            currentAid = aid;
            if (!applet.select()) {
                currentAid = null;
                return statusOnly(ISO7816.SW_APPLET_SELECT_FAILED);
            }
            selected = applet;
        } else if (selected == null) {
            return statusOnly(ISO7816.SW_COMMAND_NOT_ALLOWED);
        }
        selecting = select;
        apdu.setCommand(command, protocol);
        short sw = ISO7816.SW_NO_ERROR;
        byte[] data = new byte[0];
        try {
            selected.process(apdu);
            data = apdu.getOutgoing();
        } catch (ISOException e) {
            sw = e.getReason();
        } catch (RuntimeException e) {
            sw = ISO7816.SW_UNKNOWN;
        } finally {
            selecting = false;
            // A transaction left open by process is aborted.
            transactionDepth = 0;
        }
        byte[] response = new byte[data.length + 2];
        System.arraycopy(data, 0, response, 0, data.length);
        response[data.length] = (byte) (sw >> 8);
        response[data.length + 1] = (byte) sw;
        return response;
    }

    private void deselectCurrent() {
        if (selected != null) {
            selected.deselect();
            memoryPool.clearPool(JCSystem.CLEAR_ON_DESELECT);
            selected = null;
        }
    }

    private AID findAid(byte[] buffer, short offset, byte length) {
        for (AID aid : appletAids) {
            if (aid.equals(buffer, offset, length)) {
                return aid;
            }
        }
        return null;
    }

    private static int indexOf(List<AID> aids, AID aid) {
        for (int i = 0; i < aids.size(); i++) {
            if (aids.get(i).equals(aid)) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] statusOnly(short sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    // ---- Applet --------------------------------------------------------------------------

    /** Registers under the AID of the install context; an AID in use throws ILLEGAL_AID. */
    public static void registerApplet(Applet applet) {
        CardRuntimeBridge card = instance();
        if (card.currentAid == null) {
            SystemException.throwIt(SystemException.ILLEGAL_AID);
        }
        card.register(applet, card.currentAid);
    }

    public static void registerAppletWithAid(Applet applet, byte[] bArray, short bOffset, byte bLength) {
        instance().register(applet, new AID(bArray, bOffset, bLength));
    }

    private synchronized void register(Applet applet, AID aid) {
        if (indexOf(appletAids, aid) >= 0) {
            SystemException.throwIt(SystemException.ILLEGAL_AID);
        }
        appletAids.add(aid);
        applets.add(applet);
    }

    public static boolean isSelectingApplet(Applet applet) {
        CardRuntimeBridge card = instance();
        return card.selecting && card.selected == applet;
    }

    // ---- JCSystem ------------------------------------------------------------------------

    public static void beginTransaction() {
        CardRuntimeBridge card = instance();
        if (card.transactionDepth != 0) {
            TransactionException.throwIt(TransactionException.IN_PROGRESS);
        }
        card.transactionDepth = 1;
    }

    public static void commitTransaction() {
        CardRuntimeBridge card = instance();
        if (card.transactionDepth == 0) {
            TransactionException.throwIt(TransactionException.NOT_IN_PROGRESS);
        }
        card.transactionDepth = 0;
    }

    /** Field writes are not journalled, so an abort ends the transaction as a commit does. */
    public static void abortTransaction() {
        commitTransaction();
    }

    public static byte getTransactionDepth() {
        return instance().transactionDepth;
    }

    public static short getMaxCommitCapacity() {
        return MAX_COMMIT_CAPACITY;
    }

    public static short getUnusedCommitCapacity() {
        return MAX_COMMIT_CAPACITY;
    }

    public static AID getAID() {
        return instance().currentAid;
    }

    public static AID getPreviousContextAID() {
        return instance().previousAid;
    }

    public static byte getAssignedChannel() {
        // Only the basic logical channel 0 is offered.
        return 0;
    }

    public static boolean isAppletActive(AID aid) {
        CardRuntimeBridge card = instance();
        return card.selected != null && card.selected == card.getApplet(aid);
    }

    /** The registered AID object equal to the bytes, or null. */
    public static AID lookupAID(byte[] buffer, short offset, byte length) {
        return instance().findAid(buffer, offset, length);
    }

    /** The server applet's shareable object for the running context, or null without such an applet. */
    public static Shareable getAppletShareableInterfaceObject(AID serverAID, byte parameter) {
        CardRuntimeBridge card = instance();
        Applet server = card.getApplet(serverAID);
        if (server == null) {
            return null;
        }
        return server.getShareableInterfaceObject(card.currentAid, parameter);
    }

    public static short getAvailableMemoryPersistent() {
        return availableMemory();
    }

    public static short getAvailableMemoryTransientReset() {
        return availableMemory();
    }

    public static short getAvailableMemoryTransientDeselect() {
        return availableMemory();
    }

    private static short availableMemory() {
        Runtime runtime = Runtime.getRuntime();
        long free = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        return (short) Math.min(free, MAX_REPORTED_MEMORY);
    }

    public static boolean isObjectDeletionSupported() {
        return true;
    }

    /** Unreferenced objects go with the Java heap's next collection. */
    public static void requestObjectDeletion() {
        System.gc();
    }

    public static byte isTransient(Object object) {
        return instance().memoryPool.getPoolType(object);
    }

    public static void eraseTransientArray(byte type) {
        instance().memoryPool.clearPool(type);
    }

    public static boolean[] makeTransientBooleanArray(short length, byte event) {
        return instance().memoryPool.newBooleanArray(length, event);
    }

    public static byte[] makeTransientByteArray(short length, byte event) {
        return instance().memoryPool.newByteArray(length, event);
    }

    public static short[] makeTransientShortArray(short length, byte event) {
        return instance().memoryPool.newShortArray(length, event);
    }

    public static Object[] makeTransientObjectArray(short length, byte event) {
        return instance().memoryPool.newObjectArray(length, event);
    }
}
