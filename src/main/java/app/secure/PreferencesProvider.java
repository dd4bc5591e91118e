/*
 * Gives the event settings one fixed, app-private preferences file, so every caller reads and
 * writes the same store.
 */
package app.secure;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences of the SDK's event settings.
 */
public final class PreferencesProvider {
    private static final String PREFERENCES_NAME = "app.secure.events";

    private PreferencesProvider() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
