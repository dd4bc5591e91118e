package javacard.framework;

/**
 * The command/response buffer an applet's process gets: the card runtime loads the command APDU
 * (header at 0, data from 5) and collects what the applet sends back.
 */
public final class APDU
{
	/** Header, Lc, 255 data bytes and Le. */
	public static final short BUFFER_LENGTH = 261;

	private final byte[] buffer = new byte[BUFFER_LENGTH];
	private short commandLength;
	private byte protocol;
	private byte[] outgoing = new byte[0];

	public APDU() {}

	/**
	 * Loads a command APDU and clears the last answer; a command longer than the buffer throws
	 * APDUException BUFFER_BOUNDS.
	 */
	public void setCommand (byte[] command, byte protocol)
	{
		if (command.length > BUFFER_LENGTH) { APDUException.throwIt (APDUException.BUFFER_BOUNDS); }
		Util.arrayFillNonAtomic (buffer, (short) 0, BUFFER_LENGTH, (byte) 0);
		System.arraycopy (command, 0, buffer, 0, command.length);
		this.commandLength = (short) command.length;
		this.protocol = protocol;
		this.outgoing = new byte[0];
	} // setCommand

	public byte[] getBuffer() { return buffer; }

	public byte getProtocol() { return protocol; }

	/**
	 * The data are already in the buffer from offset 5; gives Lc, or 0 for a command without data.
	 */
	public short setIncomingAndReceive()
	{
		return commandLength > 5 ? (short) (buffer[4] & 0xFF) : 0;
	} // setIncomingAndReceive

	public void setOutgoingAndSend (short bOff, short len)
	{
		byte[] out = new byte[len];
		System.arraycopy (buffer, bOff, out, 0, len);
		outgoing = out;
	} // setOutgoingAndSend

	/** What the applet sent for the last command. */
	public byte[] getOutgoing() { return outgoing.clone(); }
} // APDU
