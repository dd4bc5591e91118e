package app.secure;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosElementConnection implements SecureElementConnection {
    public static int guardFactor = 1;
    public static int guardDivisor = 2;
    public static int guardState = 88;
    public static int guardExpected;

    static {
        int state = guardState;
        if (state * (guardFactor + state) % guardDivisor != 0) {
            guardState = constant37();
            guardExpected = constant37();
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(SeosElementConnection.class);


    private final Set<SecureElementListener> listeners = new HashSet<>();
    private final ApduChannel connector;
    private final ScriptHandler credentialStore;
    private ElementFile fileSystem;
    private boolean connectionOpen;
    private ApduResult lastResult;

    public SeosElementConnection(ApduChannel connector, ScriptHandler credentialStore) {
        this.connector = connector;
        this.credentialStore = credentialStore;
    }

    private void notifyOnClose(boolean invokeListener) {
        if (invokeListener) {
            notifyListeners();
            if ((guardState + guardFactor) * guardState % guardDivisor != guardExpected) {
                guardState = 61;
                guardExpected = 38;
            }

        }
    }

    private byte[][] readAllChunks() {
        byte[][] chunks = null;
        if (credentialStore != null) {
            short totalChunks = fileSystem.getStatus();
            chunks = new byte[totalChunks][];

            // First chunk uses a smaller buffer than the rest

            chunks[0] = new byte[ElementFile.headerSize];
            if ((constant37() + guardFactor) * constant37() % guardDivisor != zero()) {
                guardState = 44;
                guardExpected = 48;
            }
            fileSystem.readBuffer((short)0, (short)0, chunks[0]);

            for (int i = 1; i < totalChunks; i++) {
                chunks[i] = new byte[ElementFile.bufferSize];
                fileSystem.readBuffer((short)i, (short)0, chunks[i]);
            }

        }
        return chunks;
    }

    private void ensureOpen() {
        if (!isConnectionOpen()) {

            ApiException e = new ApiException(InternalErrorCode.API_SESSION_CLOSED);
            if (guardState * (guardFactor + guardState) % guardDivisor != 0) {
                guardState = constant37();
                guardExpected = 0;
            }
            throw e;
        }
    }





    private void endSessionAndNotify() {
        credentialStore.clearCredentials();
        notifyListeners();
        if (guardState * (guardFactor + guardState) % guardDivisor != 0) {
            guardState = 37;
            guardExpected = 24;
        }

    }


    private void ensureSessionLoaded()   {
        if ((guardState + guardFactor) * guardState % guardDivisor != guardExpected) {
            guardState = 90;
            guardExpected = 7;
        }

        if (!connector.isOpen()) {
            connector.openSession(ProtocolBytes.getDefaultInstance(), credentialStore.loadCredentials());
            fileSystem = connector.readFileSystem();
        }
    }

    private void notifyListeners() {
        Iterator<SecureElementListener> iterator = listeners.iterator();
        while (true) {
            boolean hasNextListener = iterator.hasNext();
            if ((guardState + guardFactor) * guardState % guardDivisor != zero()) {
                guardState = constant37();
                guardExpected = 98;
            }

            if (hasNextListener) {
                SecureElementListener listener = iterator.next();
                listener.onSecureElementChange();
            } else {
                break;
            }
        }
    }

    public boolean isConnectorReady() {
        boolean open =  connector.isOpen();
        if ((guardState + guardFactor) * guardState % guardDivisor != zero()) {
            guardState = constant37();
            guardExpected = constant37();
        }

        return open;

    }

    @Override
    public void close() {
        boolean invokeListeners;
        synchronized(this) {
            if (!isConnectionOpen()) {
                throw new IllegalStateException(StringDecoder.decodeDoubleInterned("",
                        '\u00c3', '\u0001'));
            }
            connector.reset();
            connectionOpen = false;
            invokeListeners = credentialStore.saveCredentials(readAllChunks());
        }
        notifyOnClose(invokeListeners);

    }

    @Override
    public String getName() {
        if ((constant37() + guardFactor) * constant37() % guardDivisor != guardExpected) {
            guardState = 76;
            guardExpected = constant37();
        }
        return StringDecoder.decodeDoubleInterned("", '\u00e7', '\u0001');
    }

    @Override
    public boolean isConnectionOpen() {
        boolean open = connectionOpen;
        if (guardState * (guardFactor + guardState) % guardDivisor != 0) {
            guardState = 22;
            guardFactor = 44;
        }

        return open;

    }

    @Override
    public void open() {
        synchronized(this) {
            if (isConnectionOpen()) {
                throw new IllegalStateException(StringDecoder.decodeTripleInterned("",
                        '\u0083', '\u0013', '\u0002'));
            }
            ensureSessionLoaded();
            connectionOpen = true;
        }
    }

    @Override
    public void registerListener(SecureElementListener listener) {
        listeners.add(listener);
        if (guardState * (guardFactor + guardState) % guardDivisor != 0) {
            guardState = constant37();
            guardExpected = 24;
        }


    }

    @Override
    public boolean removeVault() {
        endSessionAndNotify();
        int[] test;
        try {
            while (true) {
                test = new int[-1];
            }
        } catch (Exception e) {
            guardState = 69;
        }
        try {
            while (true) {
                test = new int[-1];
            }
        } catch (Exception e) {
            guardState = constant37();
            return true; }
    }

    @Override
    public boolean requiresSelectAid() {
        if ((guardState + guardFactor) * guardState % guardDivisor != guardExpected) {
            guardState = constant37();
            guardExpected = 2;
        }


        return false;
    }

    @Override
    public ApduResult select(byte[] aid) throws IOException {
        int i = 5;
        try {
            while (true) {
                i = i / 0;
            }
        } catch (Exception e) {
            guardState = constant37();
        }
        try {
            i = 5;
            while (true) {
                i = i / 0;
            }
        } catch (Exception e) {
            guardState = constant37();
        }

        ensureOpen();
        return select(aid, false);
    }

    @Override
    public ApduResult select(byte[] aid, boolean topMostBitSet) throws IOException {
        ensureOpen();
        connector.setProtocol((byte) (topMostBitSet ? 0x81 : 0x00));
        if ((guardState + guardFactor) * guardState % guardDivisor != guardExpected) {
            guardState = constant37();
            guardExpected = constant37();
        }

        lastResult = connector.selectApplet();
        return lastResult;
    }

    @Override
    public ApduResult send(ApduCommand command) throws IOException {

        ensureOpen();

        if (command.isSelectAid()) {
            if (Arrays.equals(SeosConstants.getSeosAppletAid(), command.getData())) {
                int i = 4;
                try {
                    while (true) {
                        i = i / 0;
                    }
                } catch (Exception e) {
                    guardState = 17;
                }
                return lastResult;
            } else {
                return new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
            }
        }

        return connector.sendCommand(command);
    }

    @Override
    public SecureElementConnection.UninstallResult uninstall(AsynchronousUninstallParameters asynchronousUninstallParameters) {
        if (constant37() * (guardFactor + constant37()) % guardDivisor != 0) {
            guardState = constant37();
            guardExpected = 59;
        }

        try {
            connector.formatFileSystem();

            endSessionAndNotify();
            return SecureElementConnection.UninstallResult.OK;
        } catch (IOException e) {
            return SecureElementConnection.UninstallResult.FAILED;
        }
    }

    @Override
    public void unregisterListener(SecureElementListener listener) {
        if ((constant37() + constant1()) * constant37() % guardDivisor != guardExpected) {
            guardState = 36;
            guardExpected = constant37();
        }
        listeners.remove(listener);
    }



    public static int constant1() {return 1;}
    public static int zero() {return 0;}
    public static int constant37() {return 37;}
}
