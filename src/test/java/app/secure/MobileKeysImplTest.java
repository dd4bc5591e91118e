/*
 * Exercises MobileKeysImpl end to end against a local EndpointServer. setUp starts the server and
 * builds an ApiConfiguration with application id TESTAPP; the factory then hands out
 * MobileKeysImpl, and tearDown stops the server. Each asynchronous call reports to an Outcome,
 * whose await() pumps the main looper until a callback fires. Tests check what reached the server
 * through its request log, key lists and stored properties. Anything that needs the secure element
 * must end in a NoSuchMethodException somewhere in its cause chain. The analytics test also polls
 * shared preferences and the events database that a background worker fills.
 */
package app.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import endpointserver.EndpointServer;

/**
 * MobileKeysImpl as MobileKeysFactoryImpl builds it on ConnectionProvider's connection, against the
 * endpoint server stand-in. Opening that connection stops at a hidden name
 * (IntegrityChecker.getMethod("") -> NoSuchMethodException); the calls that need it assert that stop.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileKeysImplTest {
    private EndpointServer server;
    private Application app;
    private ApiEnvironment apiEnvironment;
    private MobileKeysImpl mobileKeys;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so each request log holds only that test's calls; the
        // singletonList assertion relies on this.
        server = EndpointServer.start();
        app = RuntimeEnvironment.getApplication();
        // TESTAPP shows up again in the stored APPLICATION_ID, the event-names path and the DELETE
        // path checked below.
        ApiConfiguration config = new ApiConfiguration.Builder()
                .setApplicationId("TESTAPP").setApplicationDescription("test app").build();
        apiEnvironment = new ApiEnvironment(app, config);
        mobileKeys = (MobileKeysImpl) new MobileKeysFactoryImpl(config, new ConnectionProvider(app).createConnection(),
                apiEnvironment, new AppConfig(app), new ErrorReporter()).getMobileKeys();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startupRunsMigrationsAndChecksThenStartsAnalytics() {
        // Before startup the event sink is not an AnalyticsTracker; a completed applicationStartup
        // puts one in place.
        assertFalse(mobileKeys.getEventSink() instanceof AnalyticsTracker);
        Outcome startup = new Outcome();
        mobileKeys.applicationStartup(startup);
        startup.await();
        assertTrue(startup.completed);
        assertTrue(mobileKeys.getEventSink() instanceof AnalyticsTracker);
    }

    @Test
    public void setupRegistersAtTheServerThenStopsAtTheSecureElement() {
        // Invitation INV grants 2 keys, so after setup the server lists 2 keys for the new
        // endpoint.
        server.addInvitation("INV", 2);
        Outcome setup = new Outcome();
        mobileKeys.endpointSetup(setup, "INV");
        setup.await();
        // Only the setup POST reaches the server before the call stops at the secure element.
        assertEquals(Collections.singletonList("POST setup"), server.requests());
        assertEquals(2, server.keys(server.endpointIds().get(0)).size());
        assertHiddenNameStop(setup.error);

        Outcome unknown = new Outcome();
        // A code the server never issued fails with INVALID_INVITATION_CODE instead of the
        // secure-element stop.
        mobileKeys.endpointSetup(unknown, "NO-SUCH-CODE");
        unknown.await();
        assertEquals(MobileKeysApiErrorCode.INVALID_INVITATION_CODE, unknown.error.getErrorCode());
    }

    @Test
    public void onlyOneCallMayBePending() {
        server.addInvitation("INV", 1);
        Outcome first = new Outcome();
        Outcome second = new Outcome();
        mobileKeys.endpointSetup(first, "INV");
        // Issued while the setup is still pending, so this call is the one refused with SDK_BUSY.
        mobileKeys.endpointUpdate(second);
        second.await();
        first.await();
        assertEquals(MobileKeysApiErrorCode.SDK_BUSY, second.error.getErrorCode());
        // the first one's end frees the queue
        Outcome third = new Outcome();
        mobileKeys.endpointUpdate(third);
        third.await();
        // Accepted this time: it fails at the secure element, not with SDK_BUSY.
        assertHiddenNameStop(third.error);
    }

    @Test
    public void secureElementCallsStopAtTheHiddenName() {
        try {
            // These calls are synchronous and throw a MobileKeysException that wraps the stop;
            // fail() runs only if nothing is thrown.
            mobileKeys.isEndpointSetupComplete();
            fail();
        } catch (MobileKeysException e) {
            assertHiddenNameStop(e);
        }
        try {
            mobileKeys.listMobileKeys();
            fail();
        } catch (MobileKeysException e) {
            assertHiddenNameStop(e);
        }
        try {
            // generateOtp, given a key built from an Oid and a null second argument, stops the
            // same way as the two calls above.
            mobileKeys.generateOtp(new MobileKey(new Oid(HexUtils.toBytes("2B0601040181E438010101")), null));
            fail();
        } catch (MobileKeysException e) {
            assertHiddenNameStop(e);
        }
    }

    @Test
    public void propertiesAreSentOnlyWhenChanged() {
        // The setup registers the endpoint; its id then addresses the server's token, properties
        // and key list.
        String seosId = registerAtServer();
        // A fresh record in its own preference file holds the access token and the per-endpoint
        // last-update times.
        EndpointRecord record = new EndpointRecord(app.getSharedPreferences("test.record", 0));
        record.setAccessToken(server.accessToken(seosId));
        Profile profile = new Profile(new EndpointData(1, seosId, server.url()), record, apiEnvironment);
        ApplicationProperty property = new ApplicationProperty("color", "blue");

        // The first run sends a PUT carrying the application id and the property as key=value.
        assertTrue(new UpdatePropertiesTask(new KeyUpdater(), null, profile, property).performUpdate().isSuccessful());
        assertEquals("TESTAPP", server.properties(seosId).get("APPLICATION_ID"));
        assertEquals("color=blue", server.properties(seosId).get("APPLICATION_PROPERTY"));
        // A successful send stamps the record's last-update time for this endpoint.
        assertTrue(record.getLastUpdate(seosId) > 0);
        // A second run with the same property still reports success but sends nothing, so the log
        // keeps a single PUT.
        assertTrue(new UpdatePropertiesTask(new KeyUpdater(), null, profile, property).performUpdate().isSuccessful());
        assertEquals(1, count(server.requests(), "PUT "));

        // a refused PUT keeps the old checksum, so the next run sends again
        record.setAccessToken("wrong");
        UpdateResult refused = (UpdateResult) new UpdatePropertiesTask(new KeyUpdater(), null, profile,
                new ApplicationProperty("color", "red")).performUpdate();
        // With a token the server rejects, the update fails with an error whose message contains
        // the 401 status.
        assertTrue(refused.getError().getMessage().contains("401"));
        record.setAccessToken(server.accessToken(seosId));
        // Once the token is restored the red value goes out, because the refused run did not count
        // as sent.
        new UpdatePropertiesTask(new KeyUpdater(), null, profile, new ApplicationProperty("color", "red")).performUpdate();
        assertEquals("color=red", server.properties(seosId).get("APPLICATION_PROPERTY"));
    }

    @Test
    public void keyDeleterDeletesAtTheServerThenStopsAtTheSecureElement() {
        String seosId = registerAtServer();
        // The first key the setup gave the endpoint; KeyDeleter is given the path keys/<key>.
        String key = server.keys(seosId).get(0);
        Outcome deleted = new Outcome();
        UpdateResult result = (UpdateResult) new KeyDeleter(server.url(), "keys/" + key, apiEnvironment,
                new KeyUpdater(), new SeosSessionManager(new ConnectionProvider(app).createConnection()),
                deleted, new NoOpEventListener()).performUpdate();
        // The server saw DELETE keys/<key>/TESTAPP, with the application id appended, and removed
        // the key before the secure-element step failed.
        assertTrue(server.requests().contains("DELETE keys/" + key + "/TESTAPP"));
        assertTrue(server.keys(seosId).isEmpty());
        result.reset();
        // The callback, not the returned result, carries the secure-element stop.
        assertHiddenNameStop(deleted.error);
    }

    @Test
    public void eventsReachMixpanelThroughTheThrottleAndStartupState() throws Exception {
        // The server's allowed list holds only these two names, so a tracked name outside it, such
        // as Personalization failed, must not be stored.
        server.setAllowedEvents(new HashSet<>(Arrays.asList("Setup INIT", "Started")));
        Outcome startup = new Outcome();
        mobileKeys.applicationStartup(startup);
        startup.await();
        // Startup fetches the allowed list in the background and saves it under
        // eventThrottleConfig. This waits up to 10 seconds for both names to be there.
        long deadline = System.currentTimeMillis() + 10000;
        while (PreferencesProvider.get(app).getStringSet("eventThrottleConfig", Collections.<String>emptySet()).size() != 2
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The fetch path joins the device maker, model, OS release and application id.
        assertTrue(server.requests().contains("GET event-names/" + Build.MANUFACTURER + "/" + Build.MODEL + "/"
                + Build.VERSION.RELEASE + "/TESTAPP/"));
        registerAtServer();
        SecureStorage tracker = mobileKeys.getEventSink();
        // Two identical key-count reports; the events table must still hold Started exactly once.
        tracker.setKeyCount("TESTAPP", 2);
        tracker.setKeyCount("TESTAPP", 2);

        List<String> tracked = trackedEvents("Started");
        assertTrue(tracked.contains("Setup INIT"));
        assertEquals(1, count(tracked, "Started"));
        assertFalse(tracked.contains("Personalization failed"));
    }

    /** A setup registers the endpoint and its keys at the server before it stops at the secure element. */
    private String registerAtServer() {
        server.addInvitation("REG", 1);
        Outcome setup = new Outcome();
        mobileKeys.endpointSetup(setup, "REG");
        setup.await();
        // Takes the first endpoint id the server holds, so it relies on no earlier registration in
        // the same test.
        return server.endpointIds().get(0);
    }

    /**
     * Walks the cause chain to the first NoSuchMethodException. On failure the message is the
     * original error, or "null" if the call completed instead.
     */
    private static void assertHiddenNameStop(Throwable error) {
        Throwable cause = error;
        while (cause != null && !(cause instanceof NoSuchMethodException)) {
            cause = cause.getCause();
        }
        assertTrue(String.valueOf(error), cause != null);
    }

    /**
     * Counts entries that start with prefix. With "PUT " it counts property uploads in the request
     * log.
     */
    private static int count(List<String> values, String prefix) {
        int n = 0;
        for (String value : values) {
            if (value.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /** Event names Mixpanel stored, once the expected one is there (its worker writes them). */
    private List<String> trackedEvents(String expected) throws Exception {
        List<String> names = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 10000;
        while (!names.contains(expected) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            names.clear();
            File database = app.getDatabasePath("mixpanel");
            // The database may not exist yet; the loop then waits another round.
            if (!database.exists()) {
                continue;
            }
            SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try {
                // Each row's data column holds JSON whose event field is the event name.
                Cursor cursor = db.rawQuery("SELECT data FROM events", null);
                while (cursor.moveToNext()) {
                    names.add(new JSONObject(cursor.getString(0)).getString("event"));
                }
                cursor.close();
            } catch (SQLiteException e) {
                // the worker has not made its table yet
            } finally {
                db.close();
            }
        }
        return names;
    }

    /** A callback that the main looper delivers to. */
    private static final class Outcome implements MobileKeysCallback {
        /**
         * volatile so that writes from whichever thread delivers the callback are seen by await's
         * loop.
         */
        volatile boolean completed;
        volatile MobileKeysException error;

        @Override
        public void handleMobileKeysTransactionCompleted() {
            completed = true;
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            error = e;
        }

        /**
         * Idles the main looper every 10 ms until a callback fires or 20 seconds pass. It then
         * asserts that a callback came, so a hang fails the test instead of blocking it.
         */
        void await() {
            long deadline = System.currentTimeMillis() + 20000;
            while (!completed && error == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            assertTrue("no callback", completed || error != null);
        }
    }
}
