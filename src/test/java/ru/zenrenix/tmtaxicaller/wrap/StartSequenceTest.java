/*
 * Robolectric tests that run ToolsLoader.loadAllSystems against the local StubServers and check
 * which LoadListener callback the start sequence ends in. Each test gets fresh servers, a set-up
 * ListActivity and an initialized taxi service from setUp, and the servers are stopped in
 * tearDown. load records the callback as a text in mOutcome. waitUntil polls a condition while
 * running the main looper's queued tasks, so work posted there can go on. choose answers each list
 * screen the loader opens for a result, in the order the loader opens them.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.gui.forms.ListActivity;
import ru.zenrenix.tmtaxicaller.stubserver.StubServers;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;

/**
 * The start sequence of ToolsLoader against the stand-in dispatch server, and its outcomes. The
 * app's caches are singletons of the process that keep the first test's Application, so the test
 * that reads them runs first; each next one takes the other service, so the customization is
 * loaded again.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartSequenceTest {
    private StubServers mServers;
    private ListActivity mActivity;
    private SettingsProvider mSettings;
    /**
     * Null until a callback fires; it may be written on another thread than the polling one, and
     * volatile makes that write visible to waitUntil's loop.
     */
    private volatile String mOutcome;

    @Before
    public void setUp() throws Exception {
        mServers = new StubServers(StubServers.DISPATCH_PORT, StubServers.PUSH_PORT, 0, 20000).start();
        mActivity = Robolectric.buildActivity(ListActivity.class).setup().get();
        mSettings = new SettingsProvider(mActivity);
        ServiceListProvider.initializeTaxiService(mActivity);
    }

    @After
    public void tearDown() {
        // Stopping here lets the next setUp start the servers again on the same fixed ports.
        mServers.stop();
    }

    private void load(boolean possibleFromCache) {
        ToolsLoader.loadAllSystems(mActivity, possibleFromCache, new ToolsLoader.LoadListener() {
            @Override
            public void onSuccess() {
                mOutcome = "success";
            }

            @Override
            public void onError(ServiceListProvider.ErrorType errorType) {
                // The enum value is appended by name, so a connection failure reads "error
                // ConnectionError", the text the last test compares against.
                mOutcome = "error " + errorType;
            }

            @Override
            public void onServiceDisabled(Customization.ServiceStatus serviceStatus) {
                mOutcome = "disabled " + serviceStatus;
            }

            @Override
            public void onDeprecatedVersion() {
                mOutcome = "deprecated";
            }
        });
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested first on each pass, so one that already holds returns without
        // idling; otherwise the looper is idled and the loop sleeps 10 ms, failing after 20 s.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Answers the list screen the provider opened with that request code. */
    private void choose(int requestCode, Intent result) throws InterruptedException {
        ShadowActivity activity = shadowOf(mActivity);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The result goes through a one-element array because a lambda can only capture
        // effectively final locals; the call gives null until the loader has started the next
        // screen, which it also takes off the queue.
        waitUntil(() -> (started[0] = activity.getNextStartedActivityForResult()) != null);
        assertEquals(requestCode, started[0].requestCode);
        // The result goes back as RESULT_OK, as if the user had picked that row.
        activity.receiveResult(started[0].intent, Activity.RESULT_OK, result);
    }

    @Test
    public void a_startChoosesServiceAndLoadsEverything() throws Exception {
        mSettings.setPhoneNumber("+79001234567");
        mSettings.setAuthToken(mServers.taxi().login("+79001234567", "Иван"));

        // With possibleFromCache false, the loader asks for the city (request 9) and then the
        // service (request 10), answered below in that order.
        load(false);
        // Two cities: the city first, then one of the two services of Tula.
        choose(9, new Intent().putExtra("selected_city", "Тула"));
        choose(10, new Intent().putExtra("selected_service", "beta-key").putExtra("selected_service_name", "Такси Бета"));
        waitUntil(() -> mOutcome != null);

        assertEquals("success", mOutcome);
        assertEquals("beta-key", ServiceListProvider.instance().getLastProgramKey());
        assertEquals("Тула", mSettings.getSelectedCity());
        // The server keeps the language it received for each app id; it must match the app's
        // current language.
        assertEquals(mSettings.getCurrentLocale().getLanguage(), mServers.taxi().languages().get(AppIdProvider.getAppId(mActivity)));
        assertEquals(Customization.MapType.Yandex, Customization.getMapType());
        assertEquals(1, mServers.devices().size());
        assertEquals(mServers.devices().get(0).get("device_id"), mSettings.getPushRegistrationId());
        // These are waited for separately, as they may not all be set yet when onSuccess has
        // fired.
        waitUntil(() -> mSettings.getOfficeInfo() != null && mSettings.getNews() != null
                && mSettings.getCrewServices() != null && BalanceCache.getBalanceInfo() != null);
        assertEquals("Такси Бета", mSettings.getOfficeInfo().getString("name"));
        assertEquals(3, mSettings.getCrewGroups().length());
        // A delta of 0 makes this an exact comparison of the double.
        assertEquals(150, BalanceCache.getBalanceInfo().getBonus().getValue(), 0);
        assertEquals(1, LocalDb.instance(mActivity).getStreetsAndPOIs(mActivity, "Кирова", 10).size());
    }

    @Test
    public void closedServiceIsReported() throws Exception {
        mServers.taxi().setOption("alpha-key", "work_status", 2);
        mSettings.setLastProgramKey("alpha-key");
        // No screen is answered in this test, so the saved key must be enough for the loader to
        // reach an outcome.
        load(true);
        waitUntil(() -> mOutcome != null);
        assertEquals("disabled Closed", mOutcome);
    }

    @Test
    public void newerRequiredVersionIsReported() throws Exception {
        mServers.taxi().setOption("beta-key", "min_android_version", 707);
        mSettings.setLastProgramKey("beta-key");
        load(true);
        waitUntil(() -> mOutcome != null);
        assertEquals("deprecated", mOutcome);
    }

    @Test
    public void stoppedServerIsAConnectionError() throws Exception {
        // The servers are stopped before loading, so the request cannot connect; tearDown then
        // calls stop on them again.
        mServers.stop();
        load(false);
        waitUntil(() -> mOutcome != null);
        assertEquals("error ConnectionError", mOutcome);
    }
}
