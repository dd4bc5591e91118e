package app.secure;

/** The key store aliases; a new key is made under the alias after the current one. */
public final class KeyAliases {

    private KeyAliases() {
    }

    public enum Alias {
        DEFAULT, ROTATED;

        /** The alias named, or the fallback when the name is missing or unknown. */
        public static Alias parse(String name, Alias fallback) {
            for (Alias alias : values()) {
                if (alias.name().equals(name)) {
                    return alias;
                }
            }
            return fallback;
        }

        /** The alias to make the next key under, so the current key stays for the data it holds. */
        public Alias next() {
            Alias[] aliases = values();
            return aliases[(ordinal() + 1) % aliases.length];
        }
    }
}
