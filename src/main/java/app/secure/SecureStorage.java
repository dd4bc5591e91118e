/*
 * Interface taking key events, event types, per-application key counts, a user ID and a
 * device-properties registration call.
 */
package app.secure;

public interface SecureStorage {

    void trackEvent(KeyEventSource event);

    void timeEvent(KeyEventSource.EventType kind);

    void setKeyCount(String applicationId, int keyCount);

    void setUserId(String userId);

    void registerDeviceProperties();
}
