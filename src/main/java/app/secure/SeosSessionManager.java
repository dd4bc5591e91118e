/*
 * Wraps one secure element connection and runs work on it. openSession, executeScript and
 * openReaderSession each first call waitForConnection with the retry policy held in timeoutMs and
 * intervalMs. The first two then select the applet AID before handing the connection to a session
 * or script executor. On IOException they close the connection and rethrow as
 * SecureElementConnectionException or ApiException, and executeScript closes it in every case.
 * setRetryPolicy affects only the calls made after it.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.SeosOfflineScriptExecutor;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosSessionManager {

	private static final Logger logger = LoggerFactory
			.getLogger(SeosSessionManager.class);

	private static final int DEFAULT_INTERVAL = 20;
	private static final int DEFAULT_TIMEOUT = 2000;

	private final SecureElementConnection seConnection;
	private final SeosConnection seosConnection;

	private int timeoutMs = DEFAULT_TIMEOUT;
	private int intervalMs = DEFAULT_INTERVAL;

	public SeosSessionManager(SecureElementConnection seConnection) {
		this.seConnection = seConnection;
		seosConnection = new SeosConnection(seConnection);
	}

	/**
	 * Polls under the connection's monitor: when isConnectionOpen reports false, it opens the
	 * connection and returns, otherwise it sleeps intervalMs and retries. With the defaults of
	 * 2000 and 20, that gives 100 attempts before SDK_BUSY is thrown, and a timeout of 0 or less
	 * still makes one attempt.
	 */
	public void waitForConnection(SecureElementConnection connection,
			int timeoutMs, int intervalMs) {
		int timeoutFromNowMs = timeoutMs;
		do {
			// Holding the connection's lock keeps the check and the open together against other
			// threads that lock the same object.
			synchronized (connection) {
				if (!connection.isConnectionOpen()) {
					connection.open();
					return;
				}
			}
			try {
				Thread.sleep(intervalMs/* sleeping interval */);
			} catch (InterruptedException e) {
			}
			timeoutFromNowMs -= intervalMs;
		} while (timeoutFromNowMs > 0);
		throw new ApiException(InternalErrorCode.SDK_BUSY,
				"Failed to open secure element connection");
	}

	public boolean removeVault() {
		return seConnection.removeVault();
	}

	public SecureElementConnection.UninstallResult uninstall(
			AsynchronousUninstallParameters asynchronousUninstallParameters) {
		try {
			return seConnection.uninstall(asynchronousUninstallParameters);
		} catch (Exception e) {
			return SecureElementConnection.UninstallResult.FAILED;
		}
	}

	public Session openSession(SessionParameters sessionParameters)
			throws SessionException {
		waitForConnection(seConnection, timeoutMs, intervalMs);
		try {
			// The applet is selected before the session is established so that the session's
			// commands go to it.
			seConnection.select(SeosConstants.getSeosAppletAid(), false);
			return new SecureElementSession(seConnection,
					seosConnection.establishSession(sessionParameters));
		} catch (IOException ex) {
			// The connection is closed on failure, so a later waitForConnection sees it as not
			// open and reopens it.
			seConnection.close();
			throw new SecureElementConnectionException("Failed to open seos session", ex);
		} catch (SessionException ex) {
			seConnection.close();
			throw ex;
		}
	}

	public byte[] getSeosAppletAid() {
		return SeosConstants.getSeosAppletAid();
	}

	public ScriptResult executeScript(ServerScript script) {
		waitForConnection(seConnection, timeoutMs, intervalMs);
		List<ApduResult> results;
		try {
			seConnection.select(getSeosAppletAid(), false);
			SeosOfflineScriptExecutor executor = new SeosOfflineScriptExecutor(
					seConnection);
			results = executor.execute(script
					.getCommands());
		} catch (IOException e) {
			throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e,
					"Failed to execute server script");
		} finally {
			// The connection is closed even on success, unlike openSession, whose returned session
			// keeps using it.
			seConnection.close();
		}
		// This is reached only after execute returned, which is the only place results is
		// assigned.
		return new ScriptResult(results);
	}

	/**
	 * The arguments come in the order interval first, then timeout, which is the reverse of the
	 * waitForConnection parameters.
	 */
	public void setRetryPolicy(int intervalMs, int timeoutMs) {
		this.intervalMs = intervalMs;
		this.timeoutMs = timeoutMs;
	}

	public ReaderSession openReaderSession(byte[] appletId, boolean standard) {
		waitForConnection(seConnection, timeoutMs, intervalMs);
		try {
			// No select happens here; the reader session receives appletId and the standard flag
			// instead.
			return new SecureElementReaderSession(seConnection, appletId, standard);
		} catch (IOException e) {
			seConnection.close();
			throw new SecureElementConnectionException(
					"Failed to open reader session", e);
		}
	}
}
