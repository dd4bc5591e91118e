package app.secure;

public interface ChannelProvider {
    SecureStorage getSecureChannel();
}
