/*
 * Base class for card applets; registration and the selecting check go to CardRuntimeBridge. The
 * static install here always throws SW_FUNC_NOT_SUPPORTED, so a subclass needs its own static
 * install, which hides this one. The defaults accept every select, do nothing on deselect and
 * offer no shareable object.
 */
package javacard.framework;

import app.secure.CardRuntimeBridge;

public abstract class Applet
{
	protected Applet () {}

	public static void install (byte[] bArray, short bOffset, byte bLength)
		throws ISOException
	{
		ISOException.throwIt (ISO7816.SW_FUNC_NOT_SUPPORTED);
	} // install

	public void deselect() {}
	public Shareable getShareableInterfaceObject (AID clientAID, byte parameter) { return null; }
	public abstract void process (APDU apdu) throws ISOException;

	protected final void register() throws SystemException
	{
		CardRuntimeBridge.registerApplet (this);
	} // register

	protected final void register (byte[] bArray, short bOffset, byte bLength) throws SystemException
	{
		// The AID length must be 5 to 16 bytes inclusive; for example 4 or 17 raises ILLEGAL_VALUE
		// before the bridge is called.
		if (bLength < 5 || bLength > 16) { SystemException.throwIt (SystemException.ILLEGAL_VALUE); }
		CardRuntimeBridge.registerAppletWithAid (this, bArray, bOffset, bLength);
	} // register

	public boolean select() { return true; }
	protected final boolean selectingApplet() { return CardRuntimeBridge.isSelectingApplet (this); }
} // Applet
