package app.secure;

import android.content.SharedPreferences;

/**
 * What the app keeps about its endpoint: the server's access token, the checksum of the last
 * properties sent, and the time of the last update per Seos id.
 */
public class EndpointRecord {
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String PROPERTIES_CHECKSUM = "propertiesChecksum";
    private static final String LAST_UPDATE = "lastUpdate.";

    private final SharedPreferences preferences;

    public EndpointRecord(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getAccessToken() {
        return preferences.getString(ACCESS_TOKEN, "");
    }

    public void setAccessToken(String accessToken) {
        preferences.edit().putString(ACCESS_TOKEN, accessToken).commit();
    }

    public long getStoredChecksum() {
        return preferences.getLong(PROPERTIES_CHECKSUM, -1L);
    }

    public void setStoredChecksum(long checksum) {
        preferences.edit().putLong(PROPERTIES_CHECKSUM, checksum).commit();
    }

    public long getLastUpdate(String seosId) {
        return preferences.getLong(LAST_UPDATE + seosId, 0L);
    }

    public void setLastUpdate(String seosId, long time) {
        preferences.edit().putLong(LAST_UPDATE + seosId, time).commit();
    }
}
