package app.secure;

/**
 * An endpoint as the server knows it (target), as the app keeps it (storage) and the device it runs on (metadata).
 */
public class Profile {
    private final EndpointData target;
    private final EndpointRecord storage;
    private final ApiEnvironment metadata;

    public Profile(EndpointData target, EndpointRecord storage, ApiEnvironment metadata) {
        this.target = target;
        this.storage = storage;
        this.metadata = metadata;
    }

    public EndpointData getTarget() {
        return target;
    }

    public EndpointRecord getStorage() {
        return storage;
    }

    public ApiEnvironment getMetadata() {
        return metadata;
    }
}
