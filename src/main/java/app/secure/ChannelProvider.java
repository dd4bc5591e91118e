/*
 * Exposes the SecureStorage instance that callers use as their event sink.
 */
package app.secure;

public interface ChannelProvider {
    SecureStorage getEventSink();
}
