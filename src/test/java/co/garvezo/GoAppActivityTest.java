/*
 * Robolectric tests for GoAppActivity, which loads a mini app by name. With a saved token it asks
 * the OTA server for the latest manifest, downloads that version's bundle unless it is already on
 * disk, and attaches a React root view. Without a token it fetches one from partner keys or gives
 * up with a toast. setUp starts a local OtaServer holding manifest version 7 with the single app
 * demo, and points the static ServerConstants URLs and dev key at it. Tests may change those
 * fields before launching, and waitFor pumps the main looper until the background load attaches a
 * view or finishes the activity.
 */
package co.garvezo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.garvezo.reactnative.ServerConstants;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.PermissionListener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import otaserver.OtaServer;

@RunWith(RobolectricTestRunner.class)
public class GoAppActivityTest {

    /**
     * Must match the key the server was started with; a different key gets the manifest request
     * refused.
     */
    static final String DEV_KEY = "test-dev-key";
    /**
     * Bundle body served for version 7; the downloaded file is compared with it.
     */
    static final String BUNDLE = "AppRegistry.registerComponent('demo', () => Demo);";
    private OtaServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Manifest version 7 lists only demo; partner-key and user-1 are the partner pair the
        // token test stores.
        server = new OtaServer(DEV_KEY, "7", "{\"demo\":{\"name\":\"Demo\"}}", BUNDLE.getBytes("UTF-8"))
                .addPartner("partner-key", "user-1").start();
        // Static fields, so setUp resets them after any test that changed the key or a URL.
        ServerConstants.OTA_SERVER_URL = server.url();
        // Bundles are fetched from this base plus <version>/wonderBundle.js, as the request log
        // assertions show.
        ServerConstants.BUNDLE_SERVER_URL = server.url() + "staging/";
        ServerConstants.OTA_SERVER_DEV_KEY = DEV_KEY;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idles the main looper, then checks the condition, every 10 ms. After 10 seconds without
     * success the test fails.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    private void giveToken() {
        // A token under qc_token in GoAppClient preferences; commit stores it before the launch.
        app.getSharedPreferences("GoAppClient", Context.MODE_PRIVATE).edit().putString("qc_token", "t1").commit();
    }

    private ActivityController<GoAppActivity> launch(String name, String params) {
        // The app name goes in the app extra and the optional params string in params.
        Intent intent = new Intent(app, GoAppActivity.class).putExtra("app", name);
        if (params != null) {
            intent.putExtra("params", params);
        }
        return Robolectric.buildActivity(GoAppActivity.class, intent).setup();
    }

    private GoAppActivity launchAttached(String name, String params) throws Exception {
        final GoAppActivity activity = launch(name, params).get();
        // The load runs in the background, so this waits until the root view is set or the
        // activity gives up; the assertion then tells the two apart.
        waitFor(() -> activity.mReactRootView != null || activity.isFinishing());
        assertNotNull(activity.mReactRootView);
        return activity;
    }

    /**
     * Each JS call the bridge recorded, as text such as AppRegistry.runApplication[demo].
     */
    private static List<String> calls(ReactContext context) {
        List<String> out = new ArrayList<>();
        for (CatalystInstance.JSCall call : context.getCatalystInstance().getJSCalls()) {
            out.add(call.toString());
        }
        return out;
    }

    @Test
    public void withTokenDownloadsBundleAndAttachesRootView() throws Exception {
        giveToken();
        GoAppActivity activity = launchAttached("demo", "{\"room\":4}");
        // Version 7 is saved as the manifest version, and the bundle goes to 7Goapp.bundle, the
        // version prefixed to the file name.
        assertEquals("7", activity.sharedPref.getString("Goapp_MANIFEST_VERSION", null));
        assertEquals(BUNDLE, new String(Files.readAllBytes(new File(activity.getFilesDir(), "7Goapp.bundle").toPath()), "UTF-8"));
        // The root view is the content view's first child.
        assertSame(activity.mReactRootView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("demo", activity.mReactRootView.getJSModuleName());
        // params reaches JS as one string property, unparsed.
        assertEquals("{\"room\":4}", activity.mReactRootView.getAppProperties().getString("params"));
        ReactContext context = activity.mReactInstanceManager.getCurrentReactContext();
        assertSame(activity, context.getCurrentActivity());
        for (String module : new String[]{"RNSsHidaccess", "RNNotificationModule", "GoLocation", "GoDeviceInfo"}) {
            assertNotNull(module, context.getCatalystInstance().getNativeModule(module));
        }
        assertEquals("[AppRegistry.runApplication[demo]]", calls(context).toString());
        // While open, the app's name is in MainApplication.openApps; destroying the activity
        // removes it, as the lifecycle test shows.
        assertTrue(MainApplication.openApps.contains("demo"));
        // Same version again with its bundle on disk: attached without a second download.
        launchAttached("demo", null);
        // The relaunch fetched the manifest again but not the bundle: three requests in all.
        assertEquals("[POST /getLatestManifest, GET /staging/7/wonderBundle.js, POST /getLatestManifest]",
                server.requests().toString());
        // Same version with its bundle file gone: downloaded again.
        assertTrue(new File(activity.getFilesDir(), "7Goapp.bundle").delete());
        launchAttached("demo", null);
        // Five requests: the three from the first two launches, then a manifest POST and a new
        // bundle GET.
        assertEquals(5, server.requests().size());
        assertEquals("GET /staging/7/wonderBundle.js", server.requests().get(4));
    }

    @Test
    public void lifecycleIsHandedOn() throws Exception {
        giveToken();
        ActivityController<GoAppActivity> controller = launch("demo", null);
        final GoAppActivity activity = controller.get();
        waitFor(() -> activity.mReactRootView != null);
        ReactContext context = activity.mReactInstanceManager.getCurrentReactContext();

        // The host is destroyed first, so the pause and resume below must hand the activity back
        // to the context.
        context.onHostDestroy();
        controller.pause().resume();
        assertSame(activity, context.getCurrentActivity());

        final List<String> events = new ArrayList<>();
        // Activity results are handed to the context's listeners; RESULT_OK is -1, giving "result
        // 5 -1".
        context.addActivityEventListener((a, request, result, data) -> events.add("result " + request + " " + result));
        activity.onActivityResult(5, Activity.RESULT_OK, null);
        activity.setPermissionListener(new PermissionListener() {
            @Override
            public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                return events.add("permission " + requestCode);
            }
        });
        // The permission result reaches both the listener set here and the location module, which
        // sends onLocationPermission[true] to JS.
        activity.onRequestPermissionsResult(GoLocationModule.LOCATION_PERMISSION_REQUEST,
                new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[result 5 -1, permission 4201]", events.toString());

        // Back sends hardwareBackPress to JS and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Destroy drops demo from openApps, destroys the bridge, clears the current context and
        // unmounts the component.
        controller.destroy();
        assertFalse(MainApplication.openApps.contains("demo"));
        assertTrue(context.getCatalystInstance().isDestroyed());
        assertNull(activity.mReactInstanceManager.getCurrentReactContext());
        assertEquals("[AppRegistry.runApplication[demo], GoLocationManager.onLocationPermission[true], "
                + "RCTDeviceEventEmitter.emit[hardwareBackPress], AppRegistry.unmountApplicationComponentAtRootTag[demo]]",
                calls(context).toString());
    }

    @Test
    public void appMissingFromManifestOpensAppNotFound() throws Exception {
        giveToken();
        // other is missing from the manifest, so the activity shows "Loading other", starts
        // AppNotFoundActivity with that name and finishes without a root view.
        final GoAppActivity activity = launch("other", null).get();
        waitFor(activity::isFinishing);
        assertEquals("Loading other", ((TextView) activity.findViewById(R.id.appNameTextView)).getText().toString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppNotFoundActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("other", next.getStringExtra("app"));
        assertNull(activity.mReactRootView);
    }

    @Test
    public void refusedManifestRequestShowsNoInternet() throws Exception {
        giveToken();
        // A wrong dev key gets the manifest request refused, which is shown as the no-connectivity
        // toast.
        ServerConstants.OTA_SERVER_DEV_KEY = "wrong-key";
        final GoAppActivity activity = launch("demo", null).get();
        waitFor(activity::isFinishing);
        assertEquals("No Internet Connectivity", ShadowToast.getTextOfLatestToast());
        assertNull(activity.mReactRootView);

        // An answer without "success" fails the same way.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write(new byte[] {'{', '}'});
            exchange.close();
        });
        other.start();
        try {
            ServerConstants.OTA_SERVER_URL = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
            // Cleared so the assertion sees this launch's toast, not the first one.
            ShadowToast.reset();
            final GoAppActivity second = launch("demo", null).get();
            waitFor(second::isFinishing);
            assertEquals("No Internet Connectivity", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped even when an assertion fails, freeing the port.
            other.stop(0);
        }
    }

    @Test
    public void failedBundleDownloadSaysTheAppIsNotAvailable() throws Exception {
        giveToken();
        // The manifest still loads but the bundle path under gone/ fails, giving the not-available
        // toast and no next activity.
        ServerConstants.BUNDLE_SERVER_URL = server.url() + "gone/";
        final GoAppActivity activity = launch("demo", null).get();
        waitFor(activity::isFinishing);
        assertEquals("demo not available right now. Please try later.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutTokenPartnerKeysFetchOneAndAskToRetry() throws Exception {
        // No token, but a partner key and user id in GoAppActivity preferences. The activity
        // finishes at once with a retry toast and fetches a token in the background.
        app.getSharedPreferences("GoAppActivity", Context.MODE_PRIVATE).edit()
                .putString("partner_app_key", "partner-key").putString("partner_user_id", "user-1").commit();
        GoAppActivity activity = launch("demo", null).get();
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Waits until the fetched token is saved; the only request is the token POST, with no
        // manifest fetch.
        waitFor(() -> GoAppClient.getQCToken(app) != null);
        assertEquals("[POST /getQCToken]", server.requests().toString());
    }

    @Test
    public void withoutTokenOrKeysSomethingWentWrong() {
        // With neither a token nor partner keys, nothing is requested and the activity finishes
        // with an error toast.
        GoAppActivity activity = launch("demo", null).get();
        assertEquals("Something went wrong. Please restart Hostly to continue", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void appNotFoundBackButtonFinishes() {
        AppNotFoundActivity activity = Robolectric.buildActivity(AppNotFoundActivity.class).setup().get();
        // The back button is the content view's first child; clicking it finishes the activity.
        Button back = (Button) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Back", back.getText().toString());
        back.performClick();
        assertTrue(activity.isFinishing());
    }
}
