/*
 * Drives the reader-facing BLE side. initialize must run before start or stop, because it sets the
 * context, main-thread handler and GATT server those use. start begins scanning and opens the
 * server, retrying failed opens on the main handler. Scan results in RSSI range go to the opening
 * trigger. Connecting clients share the one reader session, which is released when a client is
 * removed and on stop. Every step is logged to both SLF4J and the in-memory EventLog.
 */
package app.secure;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.RootOpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.SessionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the BLE side of the keys: scans for readers and tells the opening trigger about those in
 * range, and serves readers that connect through a GATT server whose APDUs go to the reader
 * session. The server's UUIDs come from the lock service code of the scan configuration.
 */
public class KeyController {
    private static final Logger LOG = LoggerFactory.getLogger(KeyController.class);

    private final ScannerService scanner;
    private final TimeSource timeSource;
    private final EventLog eventLog;
    private final RetryPolicy retryPolicy;
    private final SeosReaderSession readerSession;

    private Context context;
    private ScanConfiguration scanConfiguration;
    private RootOpeningTrigger openingTrigger;
    private BleGattServer gattServer;
    private Handler handler;
    /**
     * Counts consecutive failed server opens; it is reset to zero on a successful open and passed
     * to the retry policy.
     */
    private int failedServerStarts;

    public KeyController(ScannerService scanner, TimeSource timeSource, EventLog eventLog, RetryPolicy retryPolicy,
                         SeosReaderSession readerSession) {
        this.scanner = scanner;
        this.timeSource = timeSource;
        this.eventLog = eventLog;
        this.retryPolicy = retryPolicy;
        this.readerSession = readerSession;
    }

    public void initialize(Context context, ScanConfiguration scanConfiguration, RootOpeningTrigger openingTrigger) {
        this.context = context;
        this.scanConfiguration = scanConfiguration;
        this.openingTrigger = openingTrigger;
        this.handler = new Handler(Looper.getMainLooper());
        // The server is configured with the lock service code and the value one above it. For
        // example, code 0x10 gives 0x10 and 0x11.
        int serviceCode = scanConfiguration.getLockServiceCode();
        this.gattServer = new BleGattServer(new ServerEvents(), context, new NoOpEventListener(),
                new ServerConfig(serviceCode, serviceCode + 1, ServerConfig.BASE_UUID, ServerConfig.CLIENT_CONFIG_DESCRIPTOR));
    }

    public void start() {
        log("start");
        scanner.start(context, scanConfiguration, readerScanCallback);
        startServer();
    }

    public void stop() {
        // Drops a pending retry first, so a delayed serverStartTask cannot reopen the server after
        // it has been closed.
        handler.removeCallbacks(serverStartTask);
        scanner.stop();
        gattServer.disconnectAllDevices(true);
        gattServer.closeGattServer();
        readerSession.release();
        log("stop");
    }

    /**
     * On failure, asks the policy whether this attempt count may retry and, if so, schedules
     * another try after that count's delay. For example, a third failure calls shouldRetry(3) and
     * delayMillis(3). Once the policy refuses, nothing reopens the server until start is called
     * again.
     */
    private void startServer() {
        if (gattServer.startGattServer()) {
            failedServerStarts = 0;
            return;
        }
        failedServerStarts++;
        log("server start failed, attempt " + failedServerStarts);
        if (retryPolicy.shouldRetry(failedServerStarts)) {
            handler.postDelayed(serverStartTask, retryPolicy.delayMillis(failedServerStarts));
        }
    }

    private void log(String event) {
        LOG.debug(event);
        // The entry's time comes from the injected TimeSource rather than the system clock.
        eventLog.record(timeSource.currentTimeMillis(), event);
    }

    private final Runnable serverStartTask = new Runnable() {
        @Override
        public void run() {
            startServer();
        }
    };

    private final ScanCallback readerScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Falls back to the device address when the device reports no name. Readers whose RSSI
            // the configured sensitivity rejects are dropped without logging.
            String name = result.getDevice().getName();
            Reader reader = new Reader(name != null ? name : result.getDevice().getAddress(), result.getRssi());
            if (scanConfiguration.getRssiSensitivity().inRange(reader.getRssi())) {
                log("reader in range " + reader);
                openingTrigger.onReaderUpdate(reader);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A scan failure is only logged; scanning is not restarted here.
            log("scan failed " + errorCode);
        }
    };

    private final class ServerEvents extends CallbackDispatcher {

        ServerEvents() {
            // Server events run on the main looper, the same thread as the retry handler.
            super(Looper.getMainLooper());
        }

        @Override
        public MessageHandler createMessageHandler(DeviceSession device) {
            log("client " + device);
            // Every connecting client gets a handler bound to the same shared reader session.
            return new MessageHandler(readerSession, null);
        }

        @Override
        public void onSessionStateChanged(SessionState state) {
            log("server session " + state);
        }

        @Override
        public void onServerOpened() {
            log("server opened");
        }

        @Override
        public void onServerClosed() {
            log("server closed");
        }

        @Override
        public void onDeviceRemoved(DeviceSession device) {
            log("client removed " + device);
            // The next client opens a fresh reader session.
            readerSession.release();
        }
    }
}
