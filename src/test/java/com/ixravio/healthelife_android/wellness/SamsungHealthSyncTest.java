/*
 * Drives the Samsung Health sync end to end under Robolectric: SHealthManager and SHealthService
 * run as the app runs them, StandInHealthPlatform holds the health rows, grants and observers, and
 * Backend collects what is submitted. setUp resets the platform, starts the backend, points the
 * app's server URL at it and opens a session. It then installs session and SHealth listeners that
 * copy callbacks into lists the tests read, and that forward errors and permission answers to the
 * app's own listener. Robolectric only records started service intents, so await delivers them to
 * one shared SHealthService, idles the main looper and polls until a test's condition holds or
 * five seconds pass. tearDown destroys that service, if one was built, and stops the backend.
 */
package com.ixravio.healthelife_android.wellness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.SessionListener;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Record.RecordType;
import com.belnovel.mobile.shealth.SHealthError;
import com.belnovel.mobile.shealth.SHealthManager;
import com.belnovel.mobile.shealth.SHealthService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.SamsungHealthUtil;
import com.samsung.android.sdk.healthdata.StandInHealthPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.backend.Backend;

/**
 * The Samsung Health sync through the real manager, service, resolver, parsers and session, against
 * the SDK stand-in and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungHealthSyncTest {

    private static final String WEIGHT = "com.samsung.health.weight";
    private static final String BLOOD_PRESSURE = "com.samsung.health.blood_pressure";
    private static final String STEPS = "com.samsung.shealth.step_daily_trend";
    private static final String EXERCISE = "com.samsung.health.exercise";
    private static final String WATER = "com.samsung.health.water_intake";
    /**
     * One day is 86,400,000 ms, used to place rows relative to the current time.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * Callbacks land in these thread-safe lists, which await reads on the test thread between
     * sleeps.
     */
    private final List<Record> submitted = new CopyOnWriteArrayList<>();
    private final List<Map<RecordType, Integer>> recordSummaries = new CopyOnWriteArrayList<>();
    private final List<Map<RecordType, Integer>> historySummaries = new CopyOnWriteArrayList<>();
    private final List<String[]> denied = new CopyOnWriteArrayList<>();
    private final List<SHealthError> errors = new CopyOnWriteArrayList<>();
    /**
     * Built from the first started intent inside await and reused for every later command;
     * tearDown destroys it only if one was built.
     */
    private ServiceController<SHealthService> service;
    /**
     * The start id given to each delivered command counts up from 1 within one test, since JUnit
     * makes a new instance per test.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        StandInHealthPlatform.reset();
        backend = Backend.start();
        BelnovelMobile.getInstance().initialize(app);
        HLSharePreference.setHLMobileServerUrl(backend.origin(), app);
        // The tracker user the backend knows; it takes records only under this user's token.
        Session.getInstance().startSessionWithUser(new User("bn-org-7", "bn-user-42", "bn-mobile-9c1e", null));
        // Only successful submissions are counted; failures are dropped, so a failing submit shows
        // up as an await timeout.
        Session.getInstance().setSessionListener(new SessionListener() {
            @Override
            public void didSubmitRecord(Record record) {
                submitted.add(record);
            }

            @Override
            public void didFailToSubmitRecord(Record record, Error error) {
            }
        });
        // The app's listener, which subscribes once permissions are answered, watched by the test.
        SHealthManager.getInstance().setSHealthListener(new SHealthManager.SHealthListener() {
            @Override
            public void onError(SHealthError error) {
                errors.add(error);
                SamsungHealthUtil.SHEALTH_LISTENER.onError(error);
            }

            @Override
            public void onRecords(Map<RecordType, Integer> summary) {
                recordSummaries.add(summary);
            }

            @Override
            public void onPermissionChange(String[] grantedPermissions, String[] deniedPermissions) {
                // The app's listener runs before denied is updated. Once a test sees a new entry
                // in denied, any service intent that listener started in reply is already queued
                // for await.
                SamsungHealthUtil.SHEALTH_LISTENER.onPermissionChange(grantedPermissions, deniedPermissions);
                denied.add(deniedPermissions);
            }

            @Override
            public void onHistoricalPull(Map<RecordType, Integer> summary) {
                historySummaries.add(summary);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        backend.stop();
    }

    @Test
    public void connectObservesGrantedTypesAndSubmitsTheirNewData() throws Exception {
        // Only these three types are granted. The other four requested types come back denied, as
        // the sorted assertion below checks.
        StandInHealthPlatform.grantWhenAsked(WEIGHT, BLOOD_PRESSURE, STEPS);

        SHealthManager.getInstance().addSubscriptionsForDataTypes(SamsungHealthUtil.SAMSUNG_HEALTH_DATA_TYPES);

        await(() -> StandInHealthPlatform.observedTypes().size() == 3);
        assertEquals(new TreeSet<>(Arrays.asList(BLOOD_PRESSURE, STEPS, WEIGHT)), StandInHealthPlatform.observedTypes());
        // This is the denied list from the first permission answer, sorted because the order it
        // arrives in is not asserted.
        String[] deniedTypes = denied.get(0);
        Arrays.sort(deniedTypes);
        assertArrayEquals(new String[]{"com.samsung.health.blood_glucose", EXERCISE, "com.samsung.health.hba1c", WATER},
                deniedTypes);

        // Water was denied and is not observed, so only the weight row should be submitted, which
        // the backend's single record confirms.
        StandInHealthPlatform.insert(WATER, row("amount", 250.0, "start_time", 1709287200000L));
        StandInHealthPlatform.insert(WEIGHT, row("weight", 72.5, "start_time", 1709287200000L, "time_offset", 19800000));

        await(() -> submitted.size() == 1 && recordSummaries.size() == 1);
        assertEquals(1, backend.records().size());
        JsonObject record = backend.records().get(0).getAsJsonObject();
        assertEquals("Weight", record.get("type").getAsString());
        assertEquals(72.5, record.getAsJsonObject("values").get("weight").getAsDouble(), 0);
        // The start_time 1709287200000 is sent as that UTC instant, and time_offset 19800000 ms
        // (5.5 hours) becomes the +05:30 offset.
        assertEquals("2024-03-01T10:00:00.000Z", record.get("timestamp").getAsString());
        assertEquals("+05:30", record.get("utc_offset").getAsString());
        assertEquals(summary(RecordType.Weight, 1), recordSummaries.get(0));
    }

    @Test
    public void historyFetchSubmitsTheLastMonthAndCountsItPerType() throws Exception {
        // Rows are placed relative to now: step rows 1, 2 and 60 days back, and one 30-minute
        // exercise row 3 days back.
        long now = System.currentTimeMillis();
        StandInHealthPlatform.insert(STEPS, row("count", 8000, "day_time", now - DAY, "update_time", now - DAY));
        StandInHealthPlatform.insert(STEPS, row("count", 6500, "day_time", now - 2 * DAY, "update_time", now - 2 * DAY));
        StandInHealthPlatform.insert(STEPS, row("count", 9000, "day_time", now - 60 * DAY, "update_time", now - 60 * DAY));
        StandInHealthPlatform.insert(EXERCISE, row("duration", 1800000, "exercise_type", 1002,
                "start_time", now - 3 * DAY, "end_time", now - 3 * DAY + 1800000, "update_time", now - 3 * DAY));

        app.startService(new Intent(app, SHealthService.class)
                .setAction("com.belnovel.mobile.shealth.fetchHistory")
                .putExtra("subscriptions", new String[]{STEPS, EXERCISE}));

        await(() -> historySummaries.size() == 1 && submitted.size() == 3);
        // The two recent step rows count as Routine and the exercise row as Fitness. The step row
        // from 60 days back falls outside the fetched month, so three records are sent in all.
        Map<RecordType, Integer> expected = summary(RecordType.Routine, 2);
        expected.put(RecordType.Fitness, 1);
        assertEquals(expected, historySummaries.get(0));
        assertEquals(3, backend.records().size());
    }

    @Test
    public void removingSubscriptionsStopsObservingAndStopsTheServiceWhenNoneAreLeft() throws Exception {
        // Two granted types are observed. Each removal below is a separate service command, run by
        // the next await.
        StandInHealthPlatform.grantWhenAsked(WEIGHT, STEPS);
        SHealthManager.getInstance().addSubscriptionsForDataTypes(SamsungHealthUtil.SAMSUNG_HEALTH_DATA_TYPES);
        await(() -> StandInHealthPlatform.observedTypes().size() == 2);

        remove(WEIGHT);
        await(() -> StandInHealthPlatform.observedTypes().equals(Collections.singleton(STEPS)));
        // After the first removal the service keeps running, since STEPS is still observed.
        // getNextStoppedService consumes a stop entry, so null means none was recorded yet.
        assertNull(shadowOf(app).getNextStoppedService());
        remove(STEPS);
        await(() -> StandInHealthPlatform.observedTypes().isEmpty());
        // Removing the last observed type makes the service stop itself.
        assertEquals(SHealthService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aReadingIsSentAsUpdatedOnlyOnceEdited() throws Exception {
        long now = System.currentTimeMillis();
        // Only the second row has a create_time; the loop below expects shealth_is_updated on the
        // 71.0 reading alone.
        StandInHealthPlatform.insert(WEIGHT, row("weight", 72.5, "start_time", now - DAY));
        StandInHealthPlatform.insert(WEIGHT, row("weight", 71.0, "start_time", now - 2 * DAY, "create_time", now - 2 * DAY));

        app.startService(new Intent(app, SHealthService.class)
                .setAction("com.belnovel.mobile.shealth.fetchHistory")
                .putExtra("subscriptions", new String[]{WEIGHT}));

        await(() -> historySummaries.size() == 1 && submitted.size() == 2);
        for (JsonElement sent : backend.records()) {
            JsonObject record = sent.getAsJsonObject();
            boolean edited = record.getAsJsonObject("values").get("weight").getAsDouble() == 71.0;
            assertEquals(edited, record.getAsJsonObject("extras").has("shealth_is_updated"));
        }
    }

    @Test
    public void requestingSubscriptionsWithoutTypesKeepsTheServiceObserving() throws Exception {
        StandInHealthPlatform.grantWhenAsked(WEIGHT);
        SHealthManager.getInstance().addSubscriptionsForDataTypes(WEIGHT);
        await(() -> StandInHealthPlatform.observedTypes().size() == 1);

        // This command carries no subscriptions extra. await delivers it before idling the main
        // looper, so the weight row inserted next must still reach an observer after the command
        // has run.
        app.startService(new Intent(app, SHealthService.class).setAction("com.belnovel.mobile.shealth.requestSubscriptions"));
        StandInHealthPlatform.insert(WEIGHT, row("weight", 72.5, "start_time", 1709287200000L));

        await(() -> submitted.size() == 1);
        assertEquals(Collections.singleton(WEIGHT), StandInHealthPlatform.observedTypes());
    }

    @Test
    public void fetchingHistoryWithoutTypesReportsAnError() throws Exception {
        // With no subscriptions extra at all, the service reports INVALID_DATA_TYPE through
        // onError and produces no history summary.
        app.startService(new Intent(app, SHealthService.class).setAction("com.belnovel.mobile.shealth.fetchHistory"));

        await(() -> errors.contains(SHealthError.INVALID_DATA_TYPE));
        assertTrue(historySummaries.isEmpty());
    }

    @Test
    public void aTypeWhoseObserverFailedIsObservedWhenObservingAgain() throws Exception {
        StandInHealthPlatform.grantWhenAsked(WEIGHT);
        // While this failure is set, the granted WEIGHT type ends up unobserved, as asserted
        // below; it is cleared again by passing null.
        StandInHealthPlatform.failObservers(new IllegalStateException("The store is not connected"));
        SHealthManager.getInstance().addSubscriptionsForDataTypes(WEIGHT);
        // Waits for the permission answer and for every service intent started in reply to have
        // run, so the failed observe attempt is over before the assertion.
        await(() -> denied.size() == 1 && shadowOf(app).peekNextStartedService() == null);
        assertFalse(StandInHealthPlatform.observedTypes().contains(WEIGHT));

        StandInHealthPlatform.failObservers(null);
        // Observing the current subscriptions again retries WEIGHT now that observer registration
        // no longer fails.
        SHealthManager.getInstance().observeCurrentSubscriptions();

        await(() -> StandInHealthPlatform.observedTypes().equals(Collections.singleton(WEIGHT)));
    }

    /**
     * This only starts the removal intent; it runs when the next await delivers started services.
     */
    private void remove(String dataType) {
        app.startService(new Intent(app, SHealthService.class)
                .setAction("com.belnovel.mobile.shealth.removeSHealthSubscriptions")
                .putExtra("subscriptions", new String[]{dataType}));
    }

    /**
     * Arguments alternate key and value, and keys must be Strings. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps its later value.
     * Values keep their boxed types, such as Double 72.5, Integer 8000 or Long timestamps.
     */
    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /**
     * A one-entry EnumMap compares equal to any listener map holding the same single entry, since
     * Map equality looks only at entries.
     */
    private static Map<RecordType, Integer> summary(RecordType type, int count) {
        Map<RecordType, Integer> summary = new EnumMap<>(RecordType.class);
        summary.put(type, count);
        return summary;
    }

    /** Runs the service for every intent started so far, as Android would, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested first, so if it already holds no intent is delivered. The
        // deadline is checked after each full pass.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            Intent started;
            // getNextStartedService removes each intent as it is read, so every started intent is
            // delivered exactly once.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    // The first intent creates the service; later intents go to the same instance,
                    // as they would to a running service.
                    service = Robolectric.buildService(SHealthService.class, started).create();
                }
                service.withIntent(started).startCommand(0, ++startId);
            }
            // Runs work posted to the main looper before the condition is tested again.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The short sleep gives work on other threads time to finish between polls.
            Thread.sleep(20);
        }
    }
}
