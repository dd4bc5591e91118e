/*
 * Read-only connection settings: auto-connect and MTU choices, flag and priority values, several
 * timeouts and a payload. PriorityPhase names when a priority request applies.
 */
package app.secure;

public interface ConnectionOptions {
    int FLAG_ON = 1;
    int FLAG_OFF = 0;
    int FLAG_NONE = -1;

    boolean autoConnect();

    int transportFlags();

    int physicalFlags();

    boolean shouldNegotiateMtu();

    int getConnectionPriority();

    int getApduTimeout();

    int getApduFragmentTimeout();

    int getConnectionTimeout();

    int getDisconnectionTimeout();

    byte[] getEotPayload();

    enum PriorityPhase {
        DISABLED,
        BEFORE_CONNECTED,
        AFTER_CONNECTED;

        PriorityPhase() {}

        public static PriorityPhase fromName(String name) {
            return Enum.valueOf(PriorityPhase.class, name);
        }
    }
}
