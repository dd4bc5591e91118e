/*
 * Holds the inputs for the GATT server's UUIDs: 32-bit service and characteristic values, the seed
 * UUID they extend, and the descriptor UUID as text. The constructor sets every field once and the
 * getters only read them, so an instance never changes after it is built.
 */
package app.secure;

import java.util.UUID;

/**
 * UUIDs of the GATT server's service, characteristic and notification descriptor.
 */
public class ServerConfig {
    /** Client Characteristic Configuration Descriptor of the Bluetooth core specification. */
    public static final String CLIENT_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    /** The Bluetooth base UUID. */
    public static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");

    /**
     * UuidHelper's build puts a value like this in a seed's top 32 bits, so 0x1234 over BASE_UUID
     * gives 00001234-0000-1000-8000-00805f9b34fb.
     */
    private final int serviceUuidValue;
    private final int characteristicUuidValue;
    private final UUID uuidSeed;
    private final String descriptorUuidValue;

    /**
     * No argument is checked; a null seed or descriptor is stored as given.
     */
    public ServerConfig(int serviceUuidValue, int characteristicUuidValue, UUID uuidSeed, String descriptorUuidValue) {
        this.serviceUuidValue = serviceUuidValue;
        this.characteristicUuidValue = characteristicUuidValue;
        this.uuidSeed = uuidSeed;
        this.descriptorUuidValue = descriptorUuidValue;
    }

    public int getServiceUuidValue() {
        return serviceUuidValue;
    }

    public int getCharacteristicUuidValue() {
        return characteristicUuidValue;
    }

    public UUID getUuidSeed() {
        return uuidSeed;
    }

    public String getDescriptorUuidValue() {
        return descriptorUuidValue;
    }
}
