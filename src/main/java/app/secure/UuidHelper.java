package app.secure;

import java.util.UUID;

/**
 * Builds 128-bit UUIDs from a 32-bit value and a seed UUID, the way short Bluetooth UUIDs extend
 * the base UUID: the value replaces the seed's top 32 bits.
 */
public final class UuidHelper {

    private UuidHelper() {
    }

    public static UUID buildServiceUuid(int value, UUID seed) {
        return build(value, seed);
    }

    public static UUID buildCharacteristicUuid(int value, UUID seed) {
        return build(value, seed);
    }

    private static UUID build(int value, UUID seed) {
        long most = (seed.getMostSignificantBits() & 0xFFFFFFFFL) | ((value & 0xFFFFFFFFL) << 32);
        return new UUID(most, seed.getLeastSignificantBits());
    }
}
