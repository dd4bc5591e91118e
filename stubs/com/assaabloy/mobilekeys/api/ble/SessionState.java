// Stand-in for the mobile keys SDK BLE session states of a GATT client or server connection.
package com.assaabloy.mobilekeys.api.ble;

public enum SessionState {
    CLOSED(true, false),
    CONNECTING(false, true),
    CONNECTED(false, true),
    REQUEST_CONNECTION_PRIORITY(false, true),
    DISCOVERING(false, true),
    DISCOVERED(false, true),
    REQUESTING_MTU_UPDATE(false, true),
    MTU_UPDATED(false, true),
    SUBSCRIBING(false, true),
    SUBSCRIBED(false, false),
    UNSUBSCRIBED(false, false),
    TRANSMIT(false, false),
    RECEIVE(false, false),
    DISCONNECTING(false, false),
    DISCONNECTED(true, false);

    private final boolean terminal;
    private final boolean setupPhase;

    SessionState(boolean terminal, boolean setupPhase) {
        this.terminal = terminal;
        this.setupPhase = setupPhase;
    }

    /** No more events are handled in a final state. */
    public boolean isFinal() {
        return terminal;
    }

    /** A link lost while the connection is still being set up is tried again. */
    public boolean canReconnect() {
        return setupPhase;
    }
}
