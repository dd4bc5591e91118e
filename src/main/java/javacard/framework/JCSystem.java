/*
 * Static Java Card system API. Each method forwards to CardRuntimeBridge, except getVersion, which
 * returns a constant, and getAvailableMemory, which picks a bridge call by memory type. The byte
 * constants serve both as transient event codes and as memory types. Transactions are begun with
 * beginTransaction and ended with commitTransaction or abortTransaction, with the depth reported
 * by getTransactionDepth.
 */
package javacard.framework;

import app.secure.CardRuntimeBridge;

public final class JCSystem
{
	public static final byte NOT_A_TRANSIENT_OBJECT  = (byte) 0;
	public static final byte MEMORY_TYPE_TRANSIENT_RESET = (byte) 1;
	public static final byte MEMORY_TYPE_TRANSIENT_DESELECT = (byte) 2;
	/**
	 * Persistent memory shares the value 0 with NOT_A_TRANSIENT_OBJECT, and the two transient
	 * memory types equal CLEAR_ON_RESET and CLEAR_ON_DESELECT. This means a value returned by
	 * isTransient can be passed straight to getAvailableMemory.
	 */
	public static final byte MEMORY_TYPE_PERSISTENT = (byte) 0;
	public static final byte CLEAR_ON_RESET = (byte) 1;
	public static final byte CLEAR_ON_DESELECT = (byte) 2;

	/**
	 * Returned unchanged by getVersion: high byte 0x02 and low byte 0x02.
	 */
	private static final short API_VERSION = 0x0202;

	public static void abortTransaction() throws TransactionException { CardRuntimeBridge.abortTransaction(); }
	public static void beginTransaction() throws TransactionException { CardRuntimeBridge.beginTransaction(); }
	public static void commitTransaction() throws TransactionException { CardRuntimeBridge.commitTransaction(); }
	public static void eraseTransientArray (byte bType) { CardRuntimeBridge.eraseTransientArray (bType); }
	public static AID getAID() { return CardRuntimeBridge.getAID(); }

	public static Shareable getAppletShareableInterfaceObject (AID serverAID, byte parameter)
	{
		return CardRuntimeBridge.getAppletShareableInterfaceObject (serverAID, parameter);
	} // getAppletShareableInterfaceObject

	public static byte getAssignedChannel() { return CardRuntimeBridge.getAssignedChannel(); }

	public static short getAvailableMemory (byte bType) throws SystemException
	{
		// Only the values 0, 1 and 2 are matched. Any other byte, for example 3, falls out of the
		// switch and raises ILLEGAL_VALUE.
		switch (bType)
		{
			case MEMORY_TYPE_PERSISTENT: return CardRuntimeBridge.getAvailableMemoryPersistent();
			case MEMORY_TYPE_TRANSIENT_RESET: return CardRuntimeBridge.getAvailableMemoryTransientReset();
			case MEMORY_TYPE_TRANSIENT_DESELECT: return CardRuntimeBridge.getAvailableMemoryTransientDeselect();
		}
		SystemException.throwIt (SystemException.ILLEGAL_VALUE);
		// Needed only so the method compiles, because throwIt is a method call and not a throw
		// statement.
		return 0;
	} // getAvailableMemory

	public static short getMaxCommitCapacity() { return CardRuntimeBridge.getMaxCommitCapacity(); }
	public static AID getPreviousContextAID() { return CardRuntimeBridge.getPreviousContextAID(); }
	public static byte getTransactionDepth() { return CardRuntimeBridge.getTransactionDepth(); }
	public static short getUnusedCommitCapacity() { return CardRuntimeBridge.getUnusedCommitCapacity(); }
	public static short getVersion() { return API_VERSION; }
	public static boolean isAppletActive (AID theAID) { return CardRuntimeBridge.isAppletActive (theAID); }
	public static boolean isObjectDeletionSupported() { return CardRuntimeBridge.isObjectDeletionSupported(); }
	public static byte isTransient (Object theObj) { return CardRuntimeBridge.isTransient (theObj); }
	public static AID lookupAID (byte[] buffer, short offset, byte length) { return CardRuntimeBridge.lookupAID (buffer, offset, length); }

	/**
	 * The event argument is meant to be CLEAR_ON_RESET or CLEAR_ON_DESELECT, which decides when
	 * the array contents are cleared. The same holds for the byte, object and short variants
	 * below.
	 */
	public static boolean[] makeTransientBooleanArray (short length, byte event)
		throws NegativeArraySizeException, SystemException
	{
		return CardRuntimeBridge.makeTransientBooleanArray (length, event);
	} // makeTransientBooleanArray

	public static byte[] makeTransientByteArray (short length, byte event)
		throws NegativeArraySizeException, SystemException
	{
		return CardRuntimeBridge.makeTransientByteArray (length, event);
	} // makeTransientByteArray

	public static Object[] makeTransientObjectArray (short length, byte event)
		throws NegativeArraySizeException, SystemException
	{
		return CardRuntimeBridge.makeTransientObjectArray (length, event);
	} // makeTransientObjectArray

	public static short[] makeTransientShortArray (short length, byte event)
		throws NegativeArraySizeException, SystemException
	{
		return CardRuntimeBridge.makeTransientShortArray (length, event);
	} // makeTransientShortArray

	public static void requestObjectDeletion() throws SystemException { CardRuntimeBridge.requestObjectDeletion(); }

	/**
	 * Static, so one instance is created when the class is initialized and shared by all users of
	 * the class.
	 */
	private static APDU apdu = new APDU();
} // JCSystem
