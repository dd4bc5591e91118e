package co.garvezo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;

/**
 * Lets a mini-app ask for the location permission. The answer reaches the host activity, which
 * hands it on to onRequestPermissionsResult; the module then tells JS (GoLocationManager.onLocationPermission
 * with "true" or "false").
 */
public class GoLocationModule extends ReactContextBaseJavaModule {

    static final int LOCATION_PERMISSION_REQUEST = 4201;
    private static final String JS_MODULE = "GoLocationManager";
    // The module of the running React instance; the activity's permission result goes to it.
    private static GoLocationModule current;

    public GoLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        current = this;
    }

    @Override
    public String getName() {
        return "GoLocation";
    }

    @ReactMethod
    public void requestLocationPermission() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            sendPermissionResult(false);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            sendPermissionResult(true);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != LOCATION_PERMISSION_REQUEST || current == null) {
            return;
        }
        current.sendPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    private void sendPermissionResult(boolean granted) {
        WritableNativeArray args = new WritableNativeArray();
        args.pushString(String.valueOf(granted));
        getReactApplicationContext().getCatalystInstance().callFunction(JS_MODULE, "onLocationPermission", args);
    }
}
