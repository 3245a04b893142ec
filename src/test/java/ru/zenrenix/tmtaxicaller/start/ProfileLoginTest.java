/*
 * Walks the profile screen, opened from the menu, through the SMS login against the taxi server.
 * The steps are: save with no phone, save with a name and phone, enter a wrong code, enter the
 * right code, then save a new name a second time. The server files the client under the digits
 * 79001234567, while the settings keep the phone exactly as typed, "+7 900 123-45-67". Toasts are
 * waited on by their text, and ShadowToast is reset before the last save so the earlier "Данные
 * сохранены" cannot satisfy that wait.
 */
package ru.zenrenix.tmtaxicaller.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ListActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.host.AppHost;
import ru.zenrenix.tmtaxicaller.stubserver.StubServers;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The login from the profile: an empty phone is refused, a wrong SMS code is told, the right one
 * logs in and the start screen takes over; later a new name is saved without a code. The server
 * gets each name as typed.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileLoginTest {
    private final AppHost mHost = new AppHost();

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Polls only the text of the latest toast. An older toast with the same text still matches
     * until another toast replaces it or ShadowToast is reset.
     */
    private void waitForToast(String text) {
        mHost.waitUntil("toast " + text, 10000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Writes straight into the field of whichever screen is on top, with no key events. The caller
     * must make sure the profile screen is that screen.
     */
    private void type(int id, String text) {
        ((EditText) mHost.top().findViewById(id)).setText(text);
    }

    @Test
    public void loginWithTheSmsCode() throws Exception {
        StubServers servers = mHost.startServers(20000);
        mHost.launch();
        mHost.waitFor(ListActivity.class, 15000);
        mHost.clickText("Калуга");
        mHost.waitFor(NewOrderMapActivity.class, 15000);
        mHost.menuKey();
        mHost.click(R.id.profileItem);
        EditProfileActivity profile = mHost.waitFor(EditProfileActivity.class, 10000);

        mHost.clickText("Сохранить");
        waitForToast("Введите номер телефона");

        type(R.id.nameEdit, "Анна & Пётр");
        type(R.id.phoneEdit, "+7 900 123-45-67");
        mHost.clickText("Сохранить");
        mHost.waitForText("Войти", 10000);

        String code = servers.taxi().smsCode("79001234567");
        // Picks a code that surely differs from the real one: "1001" when the server's code is
        // "1000", otherwise "1000".
        type(R.id.codeEdit, code.equals("1000") ? "1001" : "1000");
        mHost.clickText("Войти");
        waitForToast("Неверный код подтверждения");

        type(R.id.codeEdit, code);
        mHost.clickText("Войти");
        waitForToast("Данные сохранены");
        // The profile screen is kept from when it opened, so the test can check that the login
        // finishes it.
        mHost.waitUntil("the profile closed", 10000, () -> profile.isFinishing());
        mHost.waitFor(NewOrderMapActivity.class, 15000);

        SettingsProvider settings = new SettingsProvider(AppHost.context());
        assertFalse(settings.getAuthToken().isEmpty());
        assertEquals("Анна & Пётр", settings.getUserName());
        // The name containing "&" is compared on both the app side and the server side, showing
        // that it arrives unchanged.
        assertEquals("Анна & Пётр", servers.taxi().clientName("79001234567"));
        assertEquals("+7 900 123-45-67", settings.getPhoneNumber());

        // Logged in with the same phone, a new name is saved without a code.
        mHost.menuKey();
        mHost.click(R.id.profileItem);
        mHost.waitFor(EditProfileActivity.class, 10000);
        ShadowToast.reset();
        type(R.id.nameEdit, "Анна Петрова");
        mHost.clickText("Сохранить");
        waitForToast("Данные сохранены");
        assertEquals("Анна Петрова", settings.getUserName());
        assertEquals("Анна Петрова", servers.taxi().clientName("79001234567"));
    }
}
