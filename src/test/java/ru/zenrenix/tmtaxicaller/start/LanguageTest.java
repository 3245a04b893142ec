/*
 * Switches the app to English and back through the menu and checks three things: the screen texts
 * change, the taxi server records each language, and the count of receivers registered for the
 * language-changed action stays the same. The baseline count is taken after the first switch, not
 * at launch, so it includes whatever the first recreation registers. Only growth on the second
 * switch fails the test.
 */
package ru.zenrenix.tmtaxicaller.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import ru.zenrenix.tmtaxicaller.gui.forms.ListActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.host.AppHost;
import ru.zenrenix.tmtaxicaller.stubserver.StubServers;

/**
 * The language chosen in the menu is sent to the server and every open screen comes back in it;
 * the screens recreated for it leave no language receiver behind.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    private final AppHost mHost = new AppHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** Chooses the language in the menu; the new-order screen comes back with the menu open. */
    private void choose(String menuItem, String language) {
        mHost.menuKey();
        mHost.clickText(menuItem);
        mHost.waitForText(language, 10000);
        mHost.clickText(language);
        mHost.waitFor(NewOrderMapActivity.class, 10000);
        // The closing menuKey leaves the menu open on the recreated screen. A caller must close it
        // before choosing again, as englishAndBack does with its extra menuKey.
        mHost.menuKey();
    }

    /**
     * Counts the receivers registered with Robolectric's application whose intent filter has the
     * language-changed action.
     */
    private static int languageReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction(TaxiCallerActivity.LANGUAGE_CHANGED_ACTION))
                count++;
        }
        return count;
    }

    @Test
    public void englishAndBack() throws Exception {
        StubServers servers = mHost.startServers(20000);
        mHost.launch();
        mHost.waitFor(ListActivity.class, 15000);
        mHost.clickText("Калуга");
        mHost.waitFor(NewOrderMapActivity.class, 15000);

        choose("Язык", "English");
        mHost.waitForText("News", 10000);
        // Only the value is checked, so the test passes whatever key the server files the language
        // under.
        mHost.waitUntil("the language sent", 10000, () -> servers.taxi().languages().containsValue("en"));
        int receivers = languageReceivers();

        mHost.menuKey();
        // The menu now reads in English, so "Language" is clicked, while "Русский" is looked for
        // under its own name.
        choose("Language", "Русский");
        mHost.waitForText("Новости", 10000);
        mHost.waitUntil("the language sent", 10000, () -> servers.taxi().languages().containsValue("ru"));
        assertEquals(receivers, languageReceivers());
    }
}
