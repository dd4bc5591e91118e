package co.garvezo;

import static co.garvezo.GoAppActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import co.garvezo.reactnative.ServerConstants;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import otaserver.OtaServer;

/**
 * Starts the app: the OTA server stand-in on loopback with a manifest holding "demo" and "hostly",
 * a partner QC token from it, then GoAppActivity with the extra "app" (-Dapp=..., default demo),
 * and prints what the screen shows.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dapp=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String appName = System.getProperty("app", "demo");
        OtaServer server = new OtaServer("local-dev-key", "1", "{\"demo\":{},\"hostly\":{}}",
                "AppRegistry.registerComponent('demo', () => Demo);".getBytes("UTF-8"))
                .addPartner("demo-partner", "user-1").start();
        try {
            ServerConstants.OTA_SERVER_URL = server.url();
            ServerConstants.BUNDLE_SERVER_URL = server.url() + "staging/";
            ServerConstants.OTA_SERVER_DEV_KEY = "local-dev-key";
            final Application app = RuntimeEnvironment.getApplication();
            System.out.println("OTA server stand-in at " + server.url());
            GoAppClient.initWithProperties(app, "demo-partner", "user-1");
            waitFor(() -> GoAppClient.getQCToken(app) != null);
            System.out.println("QC token received");

            Intent intent = new Intent(app, GoAppActivity.class).putExtra("app", appName);
            final GoAppActivity activity = Robolectric.buildActivity(GoAppActivity.class, intent).setup().get();
            waitFor(() -> activity.mReactRootView != null || activity.isFinishing());
            if (activity.mReactRootView != null) {
                ReactContext context = activity.mReactInstanceManager.getCurrentReactContext();
                System.out.println("GoAppActivity shows the React root view of module '"
                        + activity.mReactRootView.getJSModuleName() + "' (bundle version "
                        + activity.getPreferences(Context.MODE_PRIVATE).getString("Goapp_MANIFEST_VERSION", "") + ")");
                for (NativeModule module : context.getCatalystInstance().getNativeModules()) {
                    System.out.println("  native module: " + module.getName());
                }
                System.out.println("  calls into JS: " + context.getCatalystInstance().getJSCalls());
            } else {
                TextView appNameTextView = (TextView) activity.findViewById(R.id.appNameTextView);
                System.out.println("GoAppActivity showed: " + appNameTextView.getText());
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    AppNotFoundActivity notFound = Robolectric.buildActivity(AppNotFoundActivity.class, next).setup().get();
                    Button back = (Button) notFound.findViewById(R.id.backButton);
                    System.out.println("AppNotFoundActivity shows for '" + next.getStringExtra("app")
                            + "' with the button '" + back.getText() + "'");
                } else {
                    System.out.println("GoAppActivity finished: " + ShadowToast.getTextOfLatestToast());
                }
            }
            System.out.println("OTA requests: " + server.requests());
        } finally {
            server.stop();
        }
    }
}
