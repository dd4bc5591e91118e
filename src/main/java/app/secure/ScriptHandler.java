package app.secure;

/**
 * Callers run command batches with execute and read responses through getResult.
 */
public interface ScriptHandler {
	/**
	 * Executes batches of commands and provides their result.
	 */
	public void resetSession();
	
    public ByteArrays getResult();

	public boolean execute(byte[][] chunks);

}
