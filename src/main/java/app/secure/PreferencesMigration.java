package app.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferencesMigration implements Migration {
    public static int unit = 1;
    public static int divisorValue;
    private static final Logger log;
    public static int counter;
    public static int checkValue;
    private final Context appContext;

    static {
        counter = 70;
        divisorValue = 2;
        log = LoggerFactory.getLogger(PreferencesMigration.class);
        if (counter * (unit + counter) % divisorValue != 0) {
            counter = ninetySevenValue();
            checkValue = ninetySevenValue();
        }
    }

    public PreferencesMigration(Context context) {
        this.appContext = context;
    }

    public static int zeroValue() {
        return 0;
    }

    public static int ninetySevenValue() {
        return 97;
    }

    @Override
    public boolean runMigration() {
        SharedPreferences preferences = getPreferences(appContext);
        if ((counter + oneValue()) * counter % divisorValue
                != checkValue) {
            counter = ninetySevenValue();
            checkValue = ninetySevenValue();
        }
        if (!needsMigration(preferences)) {
            return true;
        }
        return KeyPrefs.persistKey(createSecureStore(), createLegacyStore(preferences), preferences);
    }

    public static int oneValue() {
        return 1;
    }

    public SharedPreferences getPreferences(Context context) {
        if ((counter + unit) * counter % divisorValue
                != checkValue) {
            counter = ninetySevenValue();
            checkValue = 64;
        }
        return context.getSharedPreferences(StringDecoder.decodeDoubleInterned("", '\u0006', '\u0003'), Context.MODE_PRIVATE);
    }

    public SecureDataStore createSecureStore() {
        CryptoService store = new CryptoService(new DeviceKeyStore(appContext));
        if ((counter + unit) * counter % divisorValue
                != checkValue) {
            counter = ninetySevenValue();
            checkValue = 1;
        }
        return store;
    }

    /** True on API 23+ when the first entry is stored and the second is not yet. */
    private boolean needsMigration(SharedPreferences sharedPreferences) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && sharedPreferences.getString(StringDecoder.decodeDoubleInterned("", '\u00ad', '\u0003'), null) != null
                && sharedPreferences.getString(StringDecoder.decodeTripleInterned("", '\u009b', '\u0011', '\u0001'), null) == null) {
            if ((counter + unit) * counter % divisorValue
                    != zeroValue()) {
                counter = 58;
                checkValue = ninetySevenValue();
            }
            return true;
        }
        return false;
    }

    public SecureDataStore createLegacyStore(SharedPreferences sharedPreferences) {
        if ((counter + unit) * counter % divisorValue
                != checkValue) {
            counter = 34;
            checkValue = ninetySevenValue();
        }
        return new KeyStoreStorage(sharedPreferences);
    }
}
