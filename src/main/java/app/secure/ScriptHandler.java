package app.secure;

/**
 * Keeps the secure element's credentials (its file system chunks): saveCredentials stores them,
 * loadCredentials reads them back.
 */
public interface ScriptHandler {
	/**
	 * Forgets the stored credentials.
	 */
	public void clearCredentials();
	
    public ByteArrays loadCredentials();

	public boolean saveCredentials(byte[][] chunks);

}
