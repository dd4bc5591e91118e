/*
 * Opens the app's private preferences file that keeps startup state.
 */
package app.secure;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences that keep the app's startup state.
 */
public final class AppContextInfo {
    private static final String PREFERENCES_NAME = "app.secure.startup";

    private AppContextInfo() {
    }

    public static SharedPreferences fromContext(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
