package app.secure;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.SystemException;

/**
 * The card a channel talks to: installs applets, selects them, carries command APDUs and resets.
 */
public interface SecureElementChannel {

    /** Sends a command APDU to the selected applet. */
    KeySlot transmit(KeyRef command);

    /** Same as transmit, for callers that handle the SystemException of a failed transmit. */
    KeySlot transmitCommand(KeyRef command) throws SystemException;

    /** Installs the applet with no install parameters. */
    AID install(AID aid, KeyRecord installer) throws SystemException;

    /** Loads the installer under aid and runs it with the given install parameters. */
    AID install(AID aid, KeyRecord installer, byte[] buffer, short offset, byte length) throws SystemException;

    /** Selects the applet and gives the select answer. */
    KeySlot select(AID aid) throws SystemException;

    AID toAid(byte[] buffer, short offset, byte length);

    Applet getApplet(AID aid);

    /** Sets the transport protocol byte (bit 8: contactless). */
    void setProtocol(byte protocol);

    /** Card reset: deselects and clears transient memory. */
    void reset();

    /** Card reset that also removes every applet. */
    void clearAll();
}
