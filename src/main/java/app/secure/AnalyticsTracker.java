package app.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsTracker implements SecureStorage {
    private static String firstLabel;
    private static String secondLabel;
    private static String thirdLabel;
    private static String fourthLabel;
    private static String fifthLabel;
    private static String sixthLabel;
    private static String seventhLabel;
    private static String eighthLabel;
    private static String ninthLabel;
    private static String tenthLabel;
    private static String eleventhLabel;
    public static String twelfthLabel;
    private static final Logger log = LoggerFactory.getLogger(AnalyticsTracker.class);
    private final ApiEnvironment deviceInfo;
    private final String userId;
    private final AppConfig appConfig;
    private final ThrottleConfigLoader eventThrottle;
    private final MixpanelAPI mixpanel;
    private final StartupStateTracker startupState;
    private final boolean debugEnabled;

    // Decoded string constants
    static {
        firstLabel = StringDecoder.decodeDoubleInterned("", '\u0001', '\0');
        secondLabel = StringDecoder.decodeDoubleInterned("", '\u00a7', '\u0004');
        thirdLabel = StringDecoder.decodeDoubleInterned("", 'P', '\u0004');
        fourthLabel = StringDecoder.decodeDoubleInterned("", '\u0097', '\u0003');
        fifthLabel = StringDecoder.decodeDoubleInterned("", '[', '\u0002');
        sixthLabel = StringDecoder.decodeTripleInterned("", '\u0087', '\u0016', '\u0002');
        seventhLabel = StringDecoder.decodeDoubleInterned("", '?', '\u0005');
        eighthLabel = StringDecoder.decodeDoubleInterned("", '^', '\0');
        ninthLabel = StringDecoder.decodeDoubleInterned("", '\u00eb', '\0');
        tenthLabel = StringDecoder.decodeTripleInterned("", '\u0084', '\u00a9', '\u0002');
        eleventhLabel = StringDecoder.decodeTripleInterned("", 's', '\u00dc', '\0');
        twelfthLabel = StringDecoder.decodeDoubleInterned("", '\u00b1', '\u0005');
    }

    public AnalyticsTracker(Context context, ApiEnvironment deviceInfo, AppConfig appConfig, String userId) {
        this.deviceInfo = deviceInfo;
        this.userId = userId;
        this.appConfig = appConfig;
        this.eventThrottle = new ThrottleConfigLoader(context, userId);
        this.mixpanel = this.createMixpanel(context);
        this.startupState = new StartupStateTracker(this.buildDeviceInfo(deviceInfo), AppContextInfo.fromContext(context));
        this.debugEnabled = this.isDebuggable(context);
        Boolean.valueOf(this.debugEnabled);
        Boolean.valueOf(false);
        this.registerDeviceProperties();
    }

    private void putUserIdentity(String id, Map<String, Object> props) {
        // Update Mixpanel's user ID and the super properties.
        if (id != null) {
            this.mixpanel.getPeople().set(StringDecoder.decodeDoubleInterned("", '\u00b9', '\0'), id);
            props.put(StringDecoder.decodeTripleInterned("", '\u00e5', '\u0084', '\0'), id);
        }

        this.mixpanel.getPeople().set(StringDecoder.decodeDoubleInterned("", '\u0090', '\u0005'), "");
        props.put(StringDecoder.decodeTripleInterned("", '\u00d0', '\u00f8', '\u0003'), "");
    }

    private static boolean isTrackingDisabled() {
        return false;
    }

    private MixpanelAPI createMixpanel(Context context) {
        MixpanelAPI instance = MixpanelAPI.getInstance(context, StringDecoder.decodeDoubleInterned("", '\u0014', '\u0002'), false);
        String deviceId = getOrCreateDeviceId(context);
        instance.getPeople().identify(deviceId);
        instance.identify(deviceId);
        return instance;
    }

    private boolean isDebuggable(Context context) {
        int flags = context.getApplicationInfo().flags;
        return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private String getOrCreateDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                StringDecoder.decodeTripleInterned("", '\u001e', 'e', '\u0001'), Context.MODE_PRIVATE);
        String deviceId = preferences.getString(StringDecoder.decodeDoubleInterned("", 'p', '\u0001'), null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(StringDecoder.decodeTripleInterned("", '\u00bf', '\u00bd', '\u0003'), deviceId).commit();
        }
        return deviceId;
    }

    private String buildDeviceInfo(ApiEnvironment deviceInfo) {
        return deviceInfo.getManufacturer() + "" + deviceInfo.getBrand() + "" +
                deviceInfo.getProduct() + "" + deviceInfo.getPhoneModel();
    }

    @Override
    public void registerDeviceProperties() {
        Map<String, Object> properties = new HashMap<>();
        properties.put(StringDecoder.decodeDoubleInterned("", 'k', '\u0005'), this.userId);
        String phoneModel = this.deviceInfo.getPhoneModel();
        properties.put(StringDecoder.decodeDoubleInterned("", '\u00d9', '\u0001'), phoneModel);
        properties.put(StringDecoder.decodeTripleInterned("", '\u00c7', 'z', '\u0002'), this.buildDeviceInfo(this.deviceInfo));
        properties.put(StringDecoder.decodeTripleInterned("", '\u00d9', '\u00f8', '\u0002'), this.deviceInfo.getSdkLevel());
        properties.put(StringDecoder.decodeDoubleInterned("", ';', '\u0001'), isTrackingDisabled());
        properties.put(StringDecoder.decodeTripleInterned("", '\u008a', '\u00c2', '\u0003'), debugEnabled);
        this.mixpanel.registerSuperPropertiesMap(properties);
    }

    @Override
    public void setUserId(String userId) {
        HashMap<String, Object> properties = new HashMap<>();
        this.putUserIdentity(userId, properties);
        this.mixpanel.registerSuperPropertiesMap(properties);
    }

    @Override
    public void setKeyCount(String userId, int keyCount) {
        HashMap<String, Object> superProps = new HashMap<>();
        this.putUserIdentity(userId, superProps);

        mixpanel.getPeople().set(StringDecoder.decodeDoubleInterned("", '\u0007', '\u0005'), keyCount);
        this.mixpanel.registerSuperPropertiesMap(superProps);

        if (startupState.updateStartupState(keyCount)) {
            this.trackEvent(new KeyCountEvent(keyCount));
        }
    }

    @Override
    public void timeEvent(KeyEventSource.EventType kind) {
        this.mixpanel.timeEvent(kind.getLabel());
    }

    @Override
    public void trackEvent(KeyEventSource source) {
        if (eventThrottle.isEventAllowed(source)) {
            Map numbers = source.getNumbers();
            if (!numbers.isEmpty()) {
                mixpanel.getPeople().increment(numbers);
            }

            Map<String, Object> properties = source.getDetails();

            // Client metadata injected always.
            properties.put(StringDecoder.decodeTripleInterned("", '\u00c9', '\u0095', '\u0002'),
                    TimeUnit.MILLISECONDS.toHours(this.deviceInfo.getElapsedMillis()));
            properties.put(StringDecoder.decodeDoubleInterned("", '\u00d5', '\u0003'), this.appConfig.getVersion());
            source.getEventType();
            this.mixpanel.trackMap(source.getEventType().getLabel(), properties);
        }
    }
}
