package com.solvitix.hidaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;

import app.secure.BleKeyService;
import app.secure.KeyController;
import app.secure.ScannerService;

import co.garvezo.MiniAppPackage;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import devices.LockDevice;

import endpointserver.EndpointServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each React method of the HID module, called on the module the host builds from MiniAppPackage;
 * what reaches JS is read from the bridge stand-in's recorded calls.
 */
@RunWith(RobolectricTestRunner.class)
public class RNSsHidaccessModuleTest {

    private static final int LOCK_SERVICE_CODE = 2;

    private Application app;
    private ReactContext context;
    private RNSsHidaccessModule module;

    @Before
    public void setUp() throws Exception {
        MobileKeysApi.getInstance().reset();
        LockDevice.clear();
        app = RuntimeEnvironment.getApplication();
        File bundle = new File(app.getFilesDir(), "hid.bundle");
        Files.write(bundle.toPath(), new byte[]{'1'});
        context = ReactInstanceManager.builder()
                .setApplication(app)
                .setJSBundleFile(bundle.getPath())
                .addPackage(new MiniAppPackage())
                .build().createReactContext();
        module = (RNSsHidaccessModule) context.getCatalystInstance().getNativeModule("RNSsHidaccess");
    }

    @After
    public void tearDown() {
        MobileKeysApi.getInstance().reset();
        LockDevice.clear();
    }

    /**
     * Startup completes; onStartUpComplete's isEndpointSetupComplete then stops at a hidden name
     * (the credential store's IntegrityChecker.getMethod("")), so JS gets the exception handler
     * instead of "register".
     */
    @Test
    public void initializeStopsAtTheHiddenIntegrityCheckAndTellsJs() throws Exception {
        module.intializeMobileKeysSdk();

        JSONObject error = new JSONObject(awaitJsCall("ssHidAccessExceptionHandler").arguments.get(0).toString());
        assertEquals("INTERNAL_ERROR", error.getString("errorCode"));
        assertTrue(error.getJSONObject("cause").getString("detailMessage").startsWith("app.secure.IntegrityChecker."));
        assertEquals(0, jsCalls("executeCommand").size());
    }

    @Test
    public void startAndStopScanningShowAndRemoveTheScanNotification() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        module.intializeMobileKeysSdk();
        final ReaderConnectionController controller = module.getReaderConnectionController();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);

        callReactMethod("startScanning");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return controller.isScanning();
            }
        });
        assertTrue(controller.isHceEnabled());
        Notification notification = notifications.getNotification(ReaderConnectionController.SCAN_NOTIFICATION_ID);
        assertEquals("Scanning for locks nearby", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Lock scanning", manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        // Android creates the started service; its controller opens the GATT server and starts the scanner
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleKeyService.class.getName(), started.getComponent().getClassName());
        ServiceController<BleKeyService> service = Robolectric.buildService(BleKeyService.class, started).create();
        KeyController keyController = ReflectionHelpers.getField(service.get(), "controller");
        BluetoothGattServer gattServer = ReflectionHelpers.getField(ReflectionHelpers.getField(keyController, "gattServer"), "gattServer");
        assertFalse(shadowOf(gattServer).isClosed());
        ScannerService scanner = (ScannerService) ScannerService.getService("Bluetooth");
        assertTrue(scanner.isScanning());

        callReactMethod("stopScanning");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !controller.isScanning() && !controller.isHceEnabled();
            }
        });
        assertEquals(0, notifications.size());
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        assertTrue(shadowOf(gattServer).isClosed());
        assertFalse(scanner.isScanning());
    }

    @Test
    public void endpointSetupReachesTheServerAndStopsAtTheHiddenIntegrityCheck() throws Exception {
        EndpointServer server = EndpointServer.start();
        try {
            server.addInvitation("INVITE-42", 2);
            module.intializeMobileKeysSdk();
            awaitJsCall("ssHidAccessExceptionHandler");

            module.endPointSetupUsingInvitationCode("WRONG-CODE");
            String wrong = awaitJsCalls("ssHidAccessExceptionHandler", 2).get(1).arguments.get(0).toString();
            assertEquals("INVALID_INVITATION_CODE", new JSONObject(wrong).getString("errorCode"));

            module.endPointSetupUsingInvitationCode("INVITE-42");
            String stop = awaitJsCalls("ssHidAccessExceptionHandler", 3).get(2).arguments.get(0).toString();
            assertTrue(stop.contains("app.secure.IntegrityChecker."));
            assertTrue(server.requests().contains("POST setup"));
            assertEquals(1, server.endpointIds().size());
            assertEquals(0, jsCalls("executeCommand").size());
        } finally {
            server.stop();
        }
    }

    /**
     * The closest reader of the lock service is connected; its lock can't read the phone's keys
     * (the same hidden-name stop) and reports access denied.
     */
    @Test
    public void openClosestLockConnectsTheStrongestReaderAndRelaysItsResult() throws Exception {
        module.intializeMobileKeysSdk();
        LockDevice far = LockDevice.place("far door", LOCK_SERVICE_CODE, -62);
        LockDevice near = LockDevice.place("near door", LOCK_SERVICE_CODE, -50);
        LockDevice other = LockDevice.place("other service", 9, -47);
        startScanningAndWait();

        module.openClosestLock();

        awaitToast("Lock Status : ");
        assertEquals("Lock Status : ACCESS_DENIED", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("Lock Connection established."));
        assertEquals("[\"connectedWithReader\"]", awaitJsCall("ssHidRecordAnalytics").arguments.toString());
        assertEquals(200L, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(1, near.getConnections());
        assertEquals(0, far.getConnections() + other.getConnections() + near.getOpenings());
    }

    @Test
    public void openClosestLockWithBluetoothOffEnablesItRestartsScanningAndOpens() throws Exception {
        module.intializeMobileKeysSdk();
        LockDevice lock = LockDevice.place("door", LOCK_SERVICE_CODE, -55);
        startScanningAndWait();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);

        module.openClosestLock();

        awaitToast("Lock Status : ");
        assertTrue(adapter.isEnabled());
        assertEquals(1, lock.getConnections());
    }

    @Test
    public void openClosestLockWithoutLockInRangeReachesTheExceptionHandler() throws Exception {
        module.intializeMobileKeysSdk();
        awaitJsCall("ssHidAccessExceptionHandler");
        startScanningAndWait();

        module.openClosestLock();

        assertTrue(awaitJsCalls("ssHidAccessExceptionHandler", 2).get(1).arguments.get(0).toString().contains("No lock in range"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void destroyListenersStopsRelayingReaderEvents() throws Exception {
        module.intializeMobileKeysSdk();
        Reader reader = new Reader("door", -50);

        ReaderConnectionCallback.broadcastFailed(app, reader, OpeningType.PROXIMITY, OpeningStatus.OUT_OF_RANGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lock Status : OUT_OF_RANGE", ShadowToast.getTextOfLatestToast());
        assertEquals("[\"failedToConnectWithReader\"]", jsCalls("ssHidRecordAnalytics").get(0).arguments.toString());

        module.destroyListeners();
        ReaderConnectionCallback.broadcastFailed(app, reader, OpeningType.PROXIMITY, OpeningStatus.OUT_OF_RANGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, jsCalls("ssHidRecordAnalytics").size());
    }

    private void startScanningAndWait() throws Exception {
        final ReaderConnectionController controller = module.getReaderConnectionController();
        callReactMethod("startScanning");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return controller.isScanning();
            }
        });
    }

    /** Calls a React method of the module as the bridge does: a public method, found by name. */
    private void callReactMethod(String name) throws Exception {
        Method method = RNSsHidaccessModule.class.getMethod(name);
        method.invoke(module);
    }

    private List<CatalystInstance.JSCall> jsCalls(String method) {
        List<CatalystInstance.JSCall> calls = new ArrayList<>();
        for (CatalystInstance.JSCall call : context.getCatalystInstance().getJSCalls()) {
            if (call.method.equals(method)) {
                calls.add(call);
            }
        }
        return calls;
    }

    private CatalystInstance.JSCall awaitJsCall(String method) throws Exception {
        return awaitJsCalls(method, 1).get(0);
    }

    private List<CatalystInstance.JSCall> awaitJsCalls(final String method, final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return jsCalls(method).size() >= count;
            }
        });
        return jsCalls(method);
    }

    private void awaitToast(final String prefix) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                String text = ShadowToast.getTextOfLatestToast();
                return text != null && text.startsWith(prefix);
            }
        });
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; JS got " + context.getCatalystInstance().getJSCalls());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
