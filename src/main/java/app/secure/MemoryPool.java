/*
 * registerArray maps CLEAR_ON_RESET to typeOneArrays and CLEAR_ON_DESELECT to typeTwoArrays and
 * rejects any other type with ILLEGAL_VALUE. The four new*Array methods allocate and then
 * register. clearPool later walks one list and overwrites each array in place. getPoolType reports
 * 2, 1 or 0 for an object's list.
 */
package app.secure;

import java.util.ArrayList;

import javacard.framework.JCSystem;
import javacard.framework.SystemException;

/*
 * Creates arrays and registers them in one of two pools (type 1 or type 2),
 * so that all arrays of a pool can be zeroed out together.
 */

public class MemoryPool {
	/*
	 * Arraylists which are used to keep track of the arrays of each type that need to be zeroed
	 */
	public ArrayList typeOneArrays = new ArrayList();
	public ArrayList typeTwoArrays = new ArrayList();

	private boolean zeroArrays(ArrayList oTypeArrs) {
		for (int i = 0; i < oTypeArrs.size(); i++) {
			// Dispatch is on the exact runtime class, so an array of another element type, or a
			// subtype array such as String[], is left untouched.
			if (oTypeArrs.get(i).getClass() == short[].class) {
				short[] sArr = (short[]) oTypeArrs.get(i);
				for (int j = 0; j < sArr.length; j++)
					sArr[j] = 0;
			} else if (oTypeArrs.get(i).getClass() == byte[].class) {
				byte[] bArr = (byte[]) oTypeArrs.get(i);
				for (int j = 0; j < bArr.length; j++)
					bArr[j] = 0;
			} else if (oTypeArrs.get(i).getClass() == boolean[].class) {
				boolean[] bolArr = (boolean[]) oTypeArrs.get(i);
				for (int j = 0; j < bolArr.length; j++)
					bolArr[j] = false;
			} else if (oTypeArrs.get(i).getClass() == Object[].class) {
				Object[] oArr = (Object[]) oTypeArrs.get(i);
				for (int j = 0; j < oArr.length; j++)
					oArr[j] = null;
			}
		}
		// This is always true, and clearPool ignores the value.
		return true;
	}

	private void registerArray(Object yourArray, byte oType) {
		switch (oType) {
		case JCSystem.CLEAR_ON_RESET:
			typeOneArrays.add(yourArray);
			break;
		case JCSystem.CLEAR_ON_DESELECT:
			typeTwoArrays.add(yourArray);
			break;
		default:
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		}
	}

	public byte[] newByteArray(short size, byte oType) {
		// The array is created before registration, so an illegal oType throws after allocation
		// and the array is never returned.
		byte[] yourArray = new byte[size];
		registerArray(yourArray, oType);
		return yourArray;
	}

	public short[] newShortArray(short size, byte oType) {
		short[] yourArray = new short[size];
		registerArray(yourArray, oType);
		return yourArray;
	}


	public byte getPoolType(Object o) {
		// The deselect list is checked first. ArrayList.contains uses equals, which for arrays is
		// identity, so only the registered instance itself matches.
		if (typeTwoArrays.contains(o))
			return 2;
		else if (typeOneArrays.contains(o))
			return 1;
		else
			return 0;
	}
	
	/**
	 * Arrays are zeroed in place and stay registered with their lengths, so callers keep using the
	 * same references.
	 */
	public void clearPool(byte type) {
		switch (type) {
		case JCSystem.CLEAR_ON_RESET:
			zeroArrays(typeOneArrays);
			break;
		case JCSystem.CLEAR_ON_DESELECT:
			zeroArrays(typeTwoArrays);
			break;
		default:
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		}
	}
	
	public boolean[] newBooleanArray(short size, byte oType) {
		boolean[] yourArray = new boolean[size];
		registerArray(yourArray, oType);
		return yourArray;
	}
	
	public Object[] newObjectArray(short size, byte oType) {
		Object[] yourArray = new Object[size];
		registerArray(yourArray, oType);
		return yourArray;
	}

}
