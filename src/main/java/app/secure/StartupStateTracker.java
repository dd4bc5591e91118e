/*
 * Persists a startup state string in shared preferences and reports whether it changed since the
 * last call.
 */
package app.secure;

import android.content.SharedPreferences;

public class StartupStateTracker {

    private static final String STARTUP_STATE_KEY = "startupState";

    private final String stateId;
    private final SharedPreferences preferences;

    public StartupStateTracker(String stateId, SharedPreferences preferences) {
        this.stateId = stateId;
        this.preferences = preferences;
    }

    private String buildStateValue(int startupCode) {
        // Joins the id and code with a pipe; id "A" and code 3 give "A|3".
        return stateId + "|" + startupCode;
    }

    public boolean updateStartupState(int startupCode) {
        String storedState = preferences.getString(STARTUP_STATE_KEY, "");
        String newState = buildStateValue(startupCode);

        // With nothing stored, the default "" never equals a built value, so the first call
        // returns true. commit writes synchronously, so the new state is on disk before true is
        // returned.
        if (!storedState.equals(newState)) {
            preferences.edit()
                    .putString(STARTUP_STATE_KEY, newState)
                    .commit();
            return true;
        }
        return false;
    }

}
