/*
 * Tests each way a secure element connection gets opened: straight from SecureElementFactory,
 * through ConnectionProvider, and through SeosSessionManager. Each test asserts the exception its
 * path ends with and that a failed open leaves the connection closed. SelectFails opens but throws
 * IOException on every select and send. It is used to check that the session manager closes the
 * connection again when a session cannot start.
 */
package app.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;

import javacard.framework.SystemException;

/**
 * Opening a connection from each factory, as the program builds it, and the hidden-name stops
 * those opens reach.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureElementConnectionTest {

    @Test
    public void factoryConnectionsStopAtHiddenInstallParameters() {
        // The file system applet's install parameters are a hidden prefix ("") plus a 2-byte
        // length, so SecureApplet.installFrom reads past them.
        byte[] suffix = ProtocolBytes.getDefaultInstance().getSuffixBytes();
        // Only the two length bytes are available to read.
        assertEquals(2, suffix.length);
        try {
            // Installing from that two-byte array is expected to end in
            // ArrayIndexOutOfBoundsException.
            new ApduChannel.InstallAppletRecord().install(suffix, (short) 0, (byte) suffix.length);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
            // the stop
        }

        // A named connection: open throws a Java Card SystemException with reason 0x6F00 and
        // leaves the connection closed.
        SecureElementConnection named = SecureElementFactory.createDefaultConnection("se");
        try {
            named.open();
            fail();
        } catch (SystemException e) {
            assertEquals(0x6F00, e.getReason());
        }
        assertFalse(named.isConnectionOpen());

        // The unnamed default connection fails the same way, reached here through executeScript
        // with a one-command script that selects the applet AID.
        SeosSessionManager manager = new SeosSessionManager(SecureElementFactory.createDefaultConnection());
        byte[] select = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes();
        try {
            manager.executeScript(new ServerScript(Collections.singletonList(select)));
            fail();
        } catch (SystemException e) {
            assertEquals(0x6F00, e.getReason());
        }
    }

    @Test
    public void providerConnectionStopsAtCredentialStoreHiddenName() {
        // The provider's connection throws NoSuchMethodException from open and is not left open
        // afterwards.
        SecureElementConnection connection =
                new ConnectionProvider(RuntimeEnvironment.getApplication()).createConnection();
        try {
            connection.open();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof NoSuchMethodException);
        }
        assertFalse(connection.isConnectionOpen());
    }

    /** A session that fails to open gives its connection back, so the next opening gets it. */
    @Test
    public void failedSessionOpeningsCloseTheConnection() {
        SelectFails connection = new SelectFails();
        SeosSessionManager manager = new SeosSessionManager(connection);
        try {
            // The select throws IOException, and the manager reports
            // SecureElementConnectionException; whatever it opened must be closed again.
            manager.openSession(null);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof SecureElementConnectionException);
        }
        assertFalse(connection.isConnectionOpen());
        try {
            // openReaderSession with the applet AID fails the same way and must also leave the
            // connection closed.
            manager.openReaderSession(SeosConstants.getSeosAppletAid(), true);
            fail();
        } catch (SecureElementConnectionException expected) {
        }
        assertFalse(connection.isConnectionOpen());
    }

    /** A secure element connection that opens, but has no applet to select. */
    private static final class SelectFails implements SecureElementConnection {
        /**
         * The only state: open() and close() set it, and isConnectionOpen reports it, which is all
         * the test checks.
         */
        private boolean open;

        public void open() { open = true; }
        public void close() { open = false; }
        public String getName() { return "no applets"; }
        public boolean isConnectionOpen() { return open; }
        /**
         * Every select and send throws, so no session gets past applet selection.
         */
        public ApduResult select(byte[] aid) throws IOException { throw new IOException("no applet"); }
        public ApduResult select(byte[] aid, boolean topMostBitSet) throws IOException { throw new IOException("no applet"); }
        public ApduResult send(ApduCommand command) throws IOException { throw new IOException("no applet"); }
        /**
         * Reports that an AID must be selected before use.
         */
        public boolean requiresSelectAid() { return true; }
        public boolean removeVault() { return false; }
        /**
         * The other members are inert: no vault removal, uninstall reports FAILED, and listeners
         * are ignored.
         */
        public UninstallResult uninstall(AsynchronousUninstallParameters parameters) { return UninstallResult.FAILED; }
        public void registerListener(SecureElementListener listener) { }
        public void unregisterListener(SecureElementListener listener) { }
    }
}
