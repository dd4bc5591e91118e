/*
 * Runs BleKeyService and its BLE parts end to end on Robolectric's Bluetooth shadows, with a Link
 * standing in for the radio between a BleGattConnection client and a BleGattServer. Each test
 * starts from what setUp builds: granted permissions, an enabled adapter, an initialised
 * MobileKeysApi and a created service. tearDown destroys the service and resets the API. Link
 * reroutes the client's GATT callbacks so that each write and descriptor write becomes a server
 * request, and its pump carries server notifications back until none are left. Private fields are
 * read by reflection to reach the service's own GATT server, and client and server events are
 * gathered into lists that the assertions read.
 */
package app.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * BleKeyService started through the service controller on Robolectric's Bluetooth shadows: its
 * GATT server serves a BleGattConnection client, its scanner scans in windows.
 */
@RunWith(RobolectricTestRunner.class)
public class BleKeyServiceTest {
    /**
     * Lock service code passed to the scan configuration; the service's GATT service UUID is built
     * from it and BASE_UUID.
     */
    private static final int LOCK_SERVICE_CODE = 0x1234;
    /**
     * PHONE is the address the client connects to; READER is the address under which Link presents
     * that client to the server.
     */
    private static final String PHONE = "11:22:33:44:55:66";
    private static final String READER = "AA:BB:CC:DD:EE:FF";

    private Application app;
    private BluetoothAdapter adapter;
    private ServiceController<BleKeyService> service;
    /**
     * Filled by Listener for each client connection in a test: clientStates from onEvent,
     * clientErrors from onError's last state.
     */
    private final List<SessionState> clientStates = new ArrayList<>();
    private final List<SessionState> clientErrors = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Permissions, the BLE feature and the adapter state are set before the service is
        // created, so its creation sees them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The API is initialised before the service is built; the tap trigger and
        // LOCK_SERVICE_CODE make up its scan configuration.
        MobileKeysApi.getInstance().initialize(app,
                new ApiConfiguration.Builder().setApplicationId("BLETEST").setApplicationDescription("ble test").build(),
                new ScanConfiguration.Builder(new OpeningTrigger[] {new TapOpeningTrigger(app)}, LOCK_SERVICE_CODE).build());
        service = Robolectric.buildService(BleKeyService.class).create();
        // Runs the tasks that create left on the main looper; the scanner test relies on a scan
        // already running at this point.
        idle();
    }

    @After
    public void tearDown() {
        // Resetting the MobileKeysApi instance lets the next test's initialize start over.
        service.destroy();
        MobileKeysApi.getInstance().reset();
    }

    @Test
    public void serviceTakesASelectSentThroughTheFragmentsOfAGattClient() {
        // The service's own GATT server is reached through private fields, so renaming controller,
        // gattServer, serviceUuid or characteristicUuid breaks this test.
        KeyController controller = ReflectionHelpers.getField(service.get(), "controller");
        BleGattServer server = ReflectionHelpers.getField(controller, "gattServer");
        BluetoothGattServer gattServer = ReflectionHelpers.getField(server, "gattServer");
        UUID serviceUuid = ReflectionHelpers.getField(server, "serviceUuid");
        UUID characteristicUuid = ReflectionHelpers.getField(server, "characteristicUuid");
        assertEquals(UuidHelper.buildServiceUuid(LOCK_SERVICE_CODE, ServerConfig.BASE_UUID), serviceUuid);

        // Link mirrors the server's characteristic on the client side and takes over the phone's
        // next GATT connection.
        final Link link = new Link(gattServer, gattServer.getService(serviceUuid).getCharacteristic(characteristicUuid));
        BluetoothDevice phone = adapter.getRemoteDevice(PHONE);
        shadowOf(phone).setGattConnectionInterceptor(link);

        byte[] aid = SeosConstants.getSeosAppletAid();
        // An ISO 7816 SELECT by name: 00 A4 04 00, the AID length, the AID, then Le 00.
        ByteArrayOutputStream select = new ByteArrayOutputStream();
        select.write(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length}, 0, 5);
        select.write(aid, 0, aid.length);
        select.write(0);
        // A MessageHandler with a null session and the SELECT as its data acts as the sending
        // client.
        MessageHandler client = new MessageHandler(null, select.toByteArray());
        // Options(true) makes the client negotiate the MTU, and AFTER_CONNECTED asks for the
        // connection priority once connected; both show up as states below.
        BleGattConnection connection = new BleGattConnection(app, new ClientDispatcher(),
                Collections.singletonMap(1, new UuidPair(serviceUuid, characteristicUuid)), new Listener(),
                new Options(true), ConnectionOptions.PriorityPhase.AFTER_CONNECTED);

        assertTrue(connection.connect(new DeviceInfo(PHONE, "phone"), client));
        try {
            // The server's failure comes straight out of pump, because Link calls the server
            // callbacks on the test thread.
            link.pump();
            fail("the reader session opened");
        } catch (GattException e) {
            // Hidden-name stop: the select reaches the server's reader session, whose opening
            // looks up IntegrityChecker's method by a hidden name (ChecksumCredentialStore.loadCredentials).
            assertEquals("Failed to open reader APDU session", e.getMessage());
            assertTrue(inStack(e, "BleGattServer", "onDataWritten"));
            assertTrue(inStack(e, "SeosReaderSession", "startSession"));
        }
        // Runs whatever the client still had queued after the exception cut the pump short.
        idle();

        // The failure stays on the server side: the client reports no error, ends waiting in
        // RECEIVE and has received nothing.
        assertEquals(Collections.emptyList(), clientErrors);
        assertTrue(clientStates.contains(SessionState.REQUESTING_MTU_UPDATE));
        assertTrue(clientStates.contains(SessionState.REQUEST_CONNECTION_PRIORITY));
        assertTrue(clientStates.contains(SessionState.TRANSMIT));
        assertEquals(SessionState.RECEIVE, clientStates.get(clientStates.size() - 1));
        // Options returns CONNECTION_PRIORITY_HIGH, and the shadow GATT records the priority the
        // client asked for.
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(link.gatt).getConnectionPriority());
        assertEquals(0, client.receiveBuffer().length);
    }

    @Test
    public void gattServerAnswersAMessageFragmentedBothWays() {
        // EchoSession answers each message, so the server sends back the message plus two status
        // bytes.
        ClientDispatcher serverEvents = new ClientDispatcher(new EchoSession());
        BleGattServer server = startEchoServer(serverEvents);
        BluetoothGattServer gattServer = ReflectionHelpers.getField(server, "gattServer");
        // UUIDs rebuilt from the 0x42 and 0x43 codes that startEchoServer passes to ServerConfig.
        UUID serviceUuid = UuidHelper.buildServiceUuid(0x42, ServerConfig.BASE_UUID);
        UUID characteristicUuid = UuidHelper.buildCharacteristicUuid(0x43, ServerConfig.BASE_UUID);
        Link link = new Link(gattServer, gattServer.getService(serviceUuid).getCharacteristic(characteristicUuid));
        shadowOf(adapter.getRemoteDevice(PHONE)).setGattConnectionInterceptor(link);

        byte[] message = new byte[40];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) i;
        }
        MessageHandler client = new MessageHandler(null, message);
        // Options(false) skips MTU negotiation, so both sides keep the default 19 payload bytes
        // per fragment.
        BleGattConnection connection = new BleGattConnection(app, new ClientDispatcher(),
                Collections.singletonMap(1, new UuidPair(serviceUuid, characteristicUuid)), new Listener(),
                new Options(false), ConnectionOptions.PriorityPhase.BEFORE_CONNECTED);
        assertTrue(connection.connect(new DeviceInfo(PHONE, "phone"), client));
        link.pump();

        // 40 bytes go in 3 writes of at most 19, the 42 back in 3 notifications
        assertEquals(3, link.writes);
        // The writes carried 19 + 19 + 2 bytes, and the notifications carry the 42 echoed bytes as
        // 19 + 19 + 4.
        assertEquals(3, link.notifications);
        // The expected answer comes from a fresh EchoSession, which keeps no state between calls.
        assertArrayEquals(new EchoSession().transmitApdu(message), client.receiveBuffer());
        // SUBSCRIBED comes from the client's descriptor write, which Link forwards to the server.
        assertTrue(serverEvents.states.contains(SessionState.SUBSCRIBED));
        assertEquals(SessionState.RECEIVE, serverEvents.states.get(serverEvents.states.size() - 1));

        // Disconnecting cancels the server's connection to READER, the address Link gave the
        // client; closeGattServer then closes the platform server.
        server.disconnectAllDevices(false);
        assertTrue(shadowOf(gattServer).isConnectionCancelled(link.reader));
        assertTrue(server.closeGattServer());
        assertTrue(shadowOf(gattServer).isClosed());
    }

    @Test
    public void gattServerServesOnlyAcceptedDevicesAndForgetsThemWhenClosed() {
        ClientDispatcher serverEvents = new ClientDispatcher(new EchoSession());
        BleGattServer server = startEchoServer(serverEvents);
        BluetoothGattServer gattServer = ReflectionHelpers.getField(server, "gattServer");
        // The server callback is called directly here, with no Link, to play a device that has not
        // connected.
        BluetoothGattServerCallback callback = shadowOf(gattServer).getGattServerCallback();
        BluetoothGattCharacteristic characteristic = gattServer.getService(UuidHelper.buildServiceUuid(0x42, ServerConfig.BASE_UUID))
                .getCharacteristic(UuidHelper.buildCharacteristicUuid(0x43, ServerConfig.BASE_UUID));
        BluetoothDevice reader = adapter.getRemoteDevice(READER);

        // not accepted yet: its MTU and its data are ignored
        callback.onMtuChanged(reader, 100);
        callback.onCharacteristicWriteRequest(reader, 1, characteristic, false, false, 0, new byte[] {1});
        idle();
        assertEquals(Collections.emptyList(), serverEvents.states);

        // A successful STATE_CONNECTED change admits the device, and it yields CONNECTED alone.
        callback.onConnectionStateChange(reader, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        assertEquals(Collections.singletonList(SessionState.CONNECTED), serverEvents.states);
        // Once the server is closed the device is forgotten, so sendData to READER returns false.
        assertTrue(server.closeGattServer());
        server.disconnectAllDevices(false);
        assertFalse(server.sendData(READER, new byte[] {1}));
    }

    @Test
    public void scannerScansInWindowsWhileTheAdapterIsOn() {
        // setUp's idle has already started one scan.
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());
        // After one scan window the scan stops, and after DELAY_MS more a new window starts.
        idleFor(ScannerService.SCAN_WINDOW_MS);
        assertTrue(scanner.getScanCallbacks().isEmpty());
        idleFor(BleScanner.DELAY_MS);
        assertEquals(1, scanner.getScanCallbacks().size());

        // Both the shadow adapter state and the state broadcast are set, so whatever the service
        // reads agrees.
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // A full minute of looper time shows that no window restarts while the adapter is off.
        idleFor(60000L);
        assertFalse(((ScannerService) ScannerService.getService("Bluetooth")).isScanning());
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Once the adapter is back on, scanning resumes within one DELAY_MS.
        idleFor(BleScanner.DELAY_MS);
        assertTrue(((ScannerService) ScannerService.getService("Bluetooth")).isScanning());
    }

    @Test
    public void clientReconnectsTwiceThenReportsTheFailure() {
        BluetoothDevice phone = adapter.getRemoteDevice(PHONE);
        // Random UUIDs are enough because no GATT server answers; each connection attempt is
        // failed by hand below.
        BleGattConnection connection = new BleGattConnection(app, new ClientDispatcher(),
                Collections.singletonMap(1, new UuidPair(UUID.randomUUID(), UUID.randomUUID())), new Listener(),
                new Options(false), ConnectionOptions.PriorityPhase.DISABLED);
        assertTrue(connection.connect(new DeviceInfo(PHONE, "phone"), new MessageHandler(null, new byte[] {1})));
        // Each failed attempt makes the client open a new BluetoothGatt, so attempt n finds n of
        // them and fails the newest.
        for (int attempt = 1; attempt <= 3; attempt++) {
            List<BluetoothGatt> gatts = shadowOf(phone).getBluetoothGatts();
            assertEquals(attempt, gatts.size());
            BluetoothGatt gatt = gatts.get(attempt - 1);
            // A non-success status with STATE_DISCONNECTED fails the attempt; idle lets the client
            // react before the next check.
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            idle();
        }
        // the third failure gives up: the error while connecting, DISCONNECTED, the client closed
        assertEquals(3, shadowOf(phone).getBluetoothGatts().size());
        assertTrue(shadowOf(shadowOf(phone).getBluetoothGatts().get(2)).isClosed());
        assertTrue(clientStates.contains(SessionState.DISCONNECTED));
        assertEquals(SessionState.CLOSED, clientStates.get(clientStates.size() - 1));
        assertEquals(Collections.singletonList(SessionState.CONNECTING), clientErrors);
    }

    @Test
    public void readerSessionRefusesApdusUntilItOpens() throws Exception {
        // A bare SeosReaderSession over the API's mobile keys, never opened.
        SeosReaderSession session = new SeosReaderSession(MobileKeysApi.getInstance().getMobileKeys());
        // A SELECT of the three-byte AID 01 02 03; its content does not matter while no session is
        // open.
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x03, 0x01, 0x02, 0x03, 0x00};
        try {
            // processApdu reports a closed session as the FILE_NOT_FOUND status word, while
            // transmitApdu below throws GattException instead.
            session.processApdu(select);
            fail("no session");
        } catch (StatusWordException e) {
            assertEquals(StatusWord.FILE_NOT_FOUND, e.getStatusWord());
        }
        try {
            session.transmitApdu(select);
            fail("no session");
        } catch (GattException expected) {
        }

        try {
            // openSession wraps the failure twice: the status word UNKNOWN on the outside and a
            // NoSuchMethodException two causes down.
            session.openSession();
            fail("the reader session opened");
        } catch (StatusWordException e) {
            // the hidden-name stop of the reader session's opening
            assertEquals(StatusWord.UNKNOWN, e.getStatusWord());
            assertTrue(e.getCause().getCause() instanceof NoSuchMethodException);
        }
        try {
            // startSession reports the same failure as GattException, and the session stays
            // closed.
            session.startSession();
            fail("the reader session opened");
        } catch (GattException expected) {
        }
        assertFalse(session.isSessionOpen());
    }

    /** A started GATT server of service 0x42 and characteristic 0x43, reporting to the given events. */
    private BleGattServer startEchoServer(ClientDispatcher serverEvents) {
        BleGattServer server = new BleGattServer(serverEvents, app, new NoOpEventListener(),
                new ServerConfig(0x42, 0x43, ServerConfig.BASE_UUID, ServerConfig.CLIENT_CONFIG_DESCRIPTOR));
        // Fails the calling test at once if the server does not start.
        assertTrue(server.startGattServer());
        return server;
    }

    /**
     * Matches the simple class name after a dot, so the package is ignored; the method name must
     * match exactly.
     */
    private static boolean inStack(Throwable e, String className, String method) {
        for (StackTraceElement element : e.getStackTrace()) {
            if (element.getClassName().endsWith("." + className) && element.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        // Runs every main-looper task that is due now, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Advances the looper clock, running delayed tasks such as the scanner's window timers as
        // they come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The air between the client and the server: the client's writes become the server's write
     * requests, the server's notifications become the client's characteristic changes.
     */
    private final class Link extends BluetoothGattCallback implements org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
        private final BluetoothGattServer gattServer;
        private final BluetoothGattCharacteristic serverCharacteristic;
        private final BluetoothGattCharacteristic clientCharacteristic;
        private final BluetoothGattService clientService;
        /**
         * The server sees the client as READER, while the client connects to PHONE.
         */
        private final BluetoothDevice reader = adapter.getRemoteDevice(READER);
        /**
         * The client's own callback, saved when Link takes over the connection; Link's overrides
         * and pump pass events on to it.
         */
        private BluetoothGattCallback client;
        private BluetoothGatt gatt;
        /**
         * Counts of forwarded client writes and of notifications carried back, read by the
         * fragmentation test.
         */
        private int writes;
        private int notifications;

        Link(BluetoothGattServer gattServer, BluetoothGattCharacteristic serverCharacteristic) {
            this.gattServer = gattServer;
            this.serverCharacteristic = serverCharacteristic;
            // A client-side copy of the server's service and characteristic, plus the client
            // configuration descriptor, lets the client discover the service and subscribe.
            clientService = new BluetoothGattService(serverCharacteristic.getService().getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            clientCharacteristic = new BluetoothGattCharacteristic(serverCharacteristic.getUuid(),
                    serverCharacteristic.getProperties(), serverCharacteristic.getPermissions());
            clientCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(ServerConfig.CLIENT_CONFIG_DESCRIPTOR),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            clientService.addCharacteristic(clientCharacteristic);
        }

        private BluetoothGattServerCallback server() {
            return shadowOf(gattServer).getGattServerCallback();
        }

        @Override
        public void onNewGattConnection(BluetoothGatt newGatt) {
            // When the client connects, Link swaps itself in as the GATT callback so that each
            // client-side event reaches the server before the client, then reports both ends
            // connected.
            gatt = newGatt;
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            shadow.addDiscoverableService(clientService);
            shadow.setRequestConnectionPriorityResult(true);
            client = shadow.getGattCallback();
            shadow.setGattCallback(this);
            shadow.notifyConnection(PHONE);
            shadowOf(gattServer).notifyConnection(reader);
        }

        /** Runs both ends until the server has nothing more to notify. */
        void pump() {
            // A notification is detected by the characteristic holding a different array object
            // than before; an idle pass that leaves the same array in place ends the loop.
            byte[] lastNotified = serverCharacteristic.getValue();
            idle();
            while (serverCharacteristic.getValue() != lastNotified) {
                lastNotified = serverCharacteristic.getValue();
                clientCharacteristic.setValue(lastNotified);
                // Each notification is delivered to the client and acknowledged to the server
                // before idling, so the server can go on to its next fragment.
                notifications++;
                client.onCharacteristicChanged(gatt, clientCharacteristic);
                server().onNotificationSent(reader, BluetoothGatt.GATT_SUCCESS);
                idle();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            client.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // The server hears of the new MTU before the client's callback runs, because the
            // client may start writing from that callback.
            server().onMtuChanged(reader, mtu);
            client.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The client's descriptor is mapped by UUID to the server's descriptor and sent as a
            // write request that needs a response.
            BluetoothGattDescriptor serverDescriptor = serverCharacteristic.getDescriptor(descriptor.getUuid());
            server().onDescriptorWriteRequest(reader, 1, serverDescriptor, false, true, 0, descriptor.getValue());
            client.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            writes++;
            // The value is cloned so that a later client write into the same characteristic cannot
            // change what the server was given; the server gets its request before the client
            // hears that the write finished.
            server().onCharacteristicWriteRequest(reader, 2, serverCharacteristic, false, false, 0,
                    characteristic.getValue().clone());
            client.onCharacteristicWrite(g, characteristic, status);
        }
    }

    /**
     * Feeds clientStates and clientErrors; device events and disconnects are ignored.
     */
    private final class Listener implements ConnectionListener {
        @Override
        public void onEvent(DeviceInfo device, int attemptsLeft) {
        }

        @Override
        public void onEvent(SessionState state) {
            clientStates.add(state);
        }

        @Override
        public void onDisconnected(DeviceInfo device, SessionState lastState) {
        }

        @Override
        public void onError(DeviceInfo device, SessionState lastState) {
            clientErrors.add(lastState);
        }
    }

    /**
     * Dispatcher on the main looper for either end: it records states and hands out
     * MessageHandlers bound to its session, which is null for the client.
     */
    private static final class ClientDispatcher extends CallbackDispatcher {
        private final ApduSession session;
        private final List<SessionState> states = new ArrayList<>();

        ClientDispatcher() {
            this(null);
        }

        ClientDispatcher(ApduSession session) {
            super(Looper.getMainLooper());
            this.session = session;
        }

        @Override
        public MessageHandler createMessageHandler(DeviceSession device) {
            return new MessageHandler(session, null);
        }

        @Override
        public void onSessionStateChanged(SessionState state) {
            states.add(state);
        }

        @Override
        public void onServerOpened() {
        }

        @Override
        public void onServerClosed() {
        }

        @Override
        public void onDeviceRemoved(DeviceSession device) {
        }
    }

    /** Answers each APDU with itself and 90 00. */
    private static final class EchoSession implements ApduSession {
        /**
         * Arrays.copyOf pads with two zero bytes, and setting the first of them to 0x90 gives the
         * 90 00 trailer; for example, {1, 2} becomes {1, 2, 0x90, 0x00}.
         */
        public byte[] transmitApdu(byte[] apdu) {
            byte[] answer = Arrays.copyOf(apdu, apdu.length + 2);
            answer[apdu.length] = (byte) 0x90;
            return answer;
        }
        public boolean isPendingOpen() { return false; }
        public boolean isSessionOpen() { return true; }
        public ApduSession getSession() { return this; }
        public void release() { }
        public int getPriority() { return 0; }
        public String getLabel() { return "echo"; }
        public byte[] startSession() { return null; }
    }

    private static final class Options implements ConnectionOptions {
        /**
         * Only MTU negotiation varies between tests; every other option is fixed.
         */
        private final boolean negotiateMtu;

        Options(boolean negotiateMtu) {
            this.negotiateMtu = negotiateMtu;
        }

        public boolean autoConnect() { return false; }
        public int transportFlags() { return FLAG_NONE; }
        public int physicalFlags() { return FLAG_NONE; }
        public boolean shouldNegotiateMtu() { return negotiateMtu; }
        /**
         * The client test asserts this priority on the shadow GATT.
         */
        public int getConnectionPriority() { return BluetoothGatt.CONNECTION_PRIORITY_HIGH; }
        public int getApduTimeout() { return 5000; }
        public int getApduFragmentTimeout() { return 1000; }
        public int getConnectionTimeout() { return 10000; }
        public int getDisconnectionTimeout() { return 1000; }
        public byte[] getEotPayload() { return null; }
    }
}
