/*
 * Describes one key event: its kind, named numeric values and a free-form map of details. The
 * nested enum lists every event kind, each with a human-readable label.
 */
package app.secure;

import java.util.Map;

public interface KeyEventSource {
    EventType getEventType();
    Map<String, ? extends Number> getNumbers();
    Map<String, Object> getDetails();

    enum EventType {
        UNLOCK("Unlock"),
        UNLOCK_FAILED("Unlock failed"),
        KEY_ISSUED("Key issued"),
        KEY_REVOKED("Key revoked"),
        KEY_UPDATED("Key updated"),
        CORRUPT_ENCRYPTION_KEY("Corrupt encryption key"),
        STARTED("Started"),
        PERSONALIZATION("Personalization"),
        PERSONALIZATION_FAILED("Personalization failed"),
        SETUP_INIT("Setup INIT"),
        SETUP_CDM("Setup CDM"),
        SETUP_AKE_1("Setup AKE Challenge"),
        SETUP_AKE_2(""),
        SETUP_AKE_OVERFLOW("Setup AKE Overflow"),
        SETUP_PERSONALIZE("Setup PERSONALIZE"),
        FILE_SYSTEM_PROTECTION_FAILED("Filesystem protection failed");

        private final String label;
        EventType(String label) {
            this.label = label;
        }

        /**
         * Matches the constant name, such as "KEY_ISSUED", not the label; an unknown name throws
         * IllegalArgumentException, and null throws NullPointerException.
         */
        public static EventType parse(String value) {
            return Enum.valueOf(EventType.class, value);
        }

        public final String getLabel() {
            return label;
        }
    }
}
