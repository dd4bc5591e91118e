/*
 * Reports a vault failure as a FILE_SYSTEM_PROTECTION_FAILED event with a single detail: the key
 * "Error" mapped to the reason's constant name.
 */
package app.secure;

import java.util.AbstractMap;

public class VaultError extends ErrorStatus {

    private static final String ERROR_KEY = "Error";

    public enum Reason {
        DECRYPTION_ERROR,
        ENCRYPTION_ERROR,
        NO_KEYS_DECRYPTION,
        NO_KEYS_ENCRYPTION,
        DEVICE_ID_HMAC,
        NIL_KEY_DECRYPTION,
        NIL_KEY_ENCRYPTION,
        VAULT_CORRUPTION;

        /**
         * Enum.valueOf needs an exact, case-sensitive constant name; it throws
         * IllegalArgumentException for unknown names and NullPointerException for null.
         */
        public static Reason fromName(String name) {
            return Enum.valueOf(Reason.class,name);
        }
    }

    public VaultError(Reason reason) {
        super(EventType.FILE_SYSTEM_PROTECTION_FAILED, new AbstractMap.SimpleEntry<>(ERROR_KEY, reason.name()));
    }
}
