// Stand-in for the mobile keys SDK's secure element connection interface (implemented by the project's SeosElementConnection).
package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

public interface SecureElementConnection {
    enum UninstallResult {
        OK, FAILED
    }

    void open();

    void close();

    String getName();

    boolean isConnectionOpen();

    ApduResult select(byte[] aid) throws IOException;

    ApduResult select(byte[] aid, boolean topMostBitSet) throws IOException;

    ApduResult send(ApduCommand command) throws IOException;

    boolean requiresSelectAid();

    boolean removeVault();

    UninstallResult uninstall(AsynchronousUninstallParameters parameters);

    void registerListener(SecureElementListener listener);

    void unregisterListener(SecureElementListener listener);
}
