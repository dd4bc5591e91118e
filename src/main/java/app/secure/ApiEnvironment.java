/*
 * Wraps a Context and an ApiConfiguration and answers questions about the host app and the device.
 * The application id comes from the configuration, the application info from the context, and the
 * hardware and OS facts from Build. Nothing is cached: each getter reads its source at the moment
 * it is called.
 */
package app.secure;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.ApiConfiguration;

/**
 * The app's API configuration together with the device facts the SDK reports.
 */
public class ApiEnvironment {
    private final Context context;
    private final ApiConfiguration configuration;

    public ApiEnvironment(Context context, ApiConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public Context getContext() {
        return context;
    }

    public String getApplicationId() {
        return configuration.applicationId();
    }

    public ApplicationInfo getApplicationInfo() {
        return context.getApplicationInfo();
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    public int getSdkLevel() {
        return Build.VERSION.SDK_INT;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Milliseconds since boot, including deep sleep, so the value keeps rising when the user
     * changes the wall clock.
     */
    public long getElapsedMillis() {
        return SystemClock.elapsedRealtime();
    }
}
