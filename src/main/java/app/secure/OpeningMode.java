package app.secure;

import com.assaabloy.mobilekeys.api.ble.OpeningType;

/**
 * Define the different opening modes available when unlocking a lock
 */
public enum OpeningMode {
    /**
     * NFC opening, which has no matching {@link OpeningType}.
     */
    NFC(null),
    BLE_TAP(OpeningType.PROXIMITY),
    BLE_TG(OpeningType.MOTION),
    BLE_SEAMLESS(OpeningType.SEAMLESS),
    BLE_APP(OpeningType.APPLICATION_SPECIFIC);

    private final OpeningType openingType;

    OpeningMode(final OpeningType openingType) {
        this.openingType = openingType;
    }

    /**
     * Gets the {@link OpeningMode} from its {@link OpeningType}
     *
     * @param openingType opening type
     * @return opening mode
     */
    public static OpeningMode fromOpeningType(final OpeningType openingType) {
        // NFC holds a null type and the match uses ==, so a null argument returns NFC rather than
        // failing.
        for (final OpeningMode value : values()) {
            if (openingType == value.openingType) {
                return value;
            }
        }
        // Only reached for a non-null type that no constant holds, so name() cannot see null here.
        throw new EnumConstantNotPresentException(OpeningMode.class, openingType.name());
    }

    public static OpeningMode fromName(final String preference) {
        // The stored name must match a constant exactly; an unknown name throws
        // IllegalArgumentException and null throws NullPointerException.
        return Enum.valueOf(OpeningMode.class, preference);
    }
}
