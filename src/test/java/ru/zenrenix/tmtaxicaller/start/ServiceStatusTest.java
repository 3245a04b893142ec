package ru.zenrenix.tmtaxicaller.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ListActivity;
import ru.zenrenix.tmtaxicaller.host.AppHost;
import ru.zenrenix.tmtaxicaller.stubserver.StubServers;

/**
 * What the start screen says when the start cannot go on: the server down (retry), the service
 * not working (exit, call the office, choose another city) and an outdated application (exit,
 * update).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStatusTest {
    private final AppHost mHost = new AppHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void serverDownServiceNotWorkingAndOutdatedVersion() throws Exception {
        StubServers servers = mHost.startServers(20000);
        // The dispatch server is down before the launch, so the very first check fails and offers
        // a retry.
        servers.setDispatchUp(false);
        mHost.launch();
        mHost.waitForText("Нет связи с сервером. Проверьте подключение к интернету.", 15000);

        // Retry runs the whole check again once the server is back.
        servers.setDispatchUp(true);
        // Both options are set before Retry, so the reloaded options of alpha-key and beta-key
        // already carry them.
        servers.taxi().setOption("alpha-key", "work_status", 1);
        servers.taxi().setOption("beta-key", "min_android_version", 707);
        mHost.clickText("Повторить");
        mHost.waitFor(ListActivity.class, 15000);
        mHost.clickText("Калуга");
        mHost.waitForText("Служба такси временно не принимает заказы. Попробуйте позже или позвоните диспетчеру.", 15000);

        // Call dials the office and leaves the question open.
        mHost.findText("Позвонить").performClick();
        // The dial intent is only recorded, not run. The start screen stays, and the question is
        // still shown.
        Intent dial = shadowOf(mHost.top()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+74872000001", dial.getDataString());
        assertNotNull(mHost.findText("Выйти"));

        mHost.clickText("Выбрать город");
        mHost.waitFor(ListActivity.class, 15000);
        // Тула lists beta-key's service, which carries the version minimum set above.
        mHost.clickText("Тула");
        mHost.waitForText("Такси Бета", 10000);
        mHost.clickText("Такси Бета");
        mHost.waitForText("Эта версия приложения устарела. Пожалуйста, обновите приложение.", 15000);
        assertNotNull(mHost.findText("Обновить"));

        // The start screen is taken before Выйти, since the top screen may be gone afterwards.
        ExistingOrdersActivity start = (ExistingOrdersActivity) mHost.top();
        mHost.clickText("Выйти");
        // Exit finishes the start screen at once, so no wait is needed.
        assertTrue(start.isFinishing());
    }
}
