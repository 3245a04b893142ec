package ru.zenrenix.tmtaxicaller.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;

/**
 * Stored settings: the address history and the language the app speaks.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {
    private final TaxiCallerApplication mApp = (TaxiCallerApplication) RuntimeEnvironment.getApplication();
    private final SettingsProvider mSettings = new SettingsProvider(mApp);

    @Test
    public void historyIsNeverNull() throws Exception {
        // A fresh settings store gives an empty history, not null.
        assertEquals(0, mSettings.getHistory().length());
        // org.json accepts the unquoted keys and single quotes used here.
        mSettings.setHistory(new JSONArray("[{address: 'Ленина, 2'}, {address: 'Кирова, 1'}]"));
        assertEquals("Ленина, 2", mSettings.getHistory().getJSONObject(0).getString("address"));
        assertEquals(2, mSettings.getHistory().length());
        // Storing null reads back as an empty array.
        mSettings.setHistory(null);
        assertEquals(0, mSettings.getHistory().length());
        // Unparseable text written straight under the history key must also read back as empty
        // instead of throwing.
        mSettings.getPreferences().edit().putString("AddressesHistory", "[{").commit();
        assertEquals(0, mSettings.getHistory().length());
    }

    /**
     * Copies the current configuration so only the locale changes, then hands it to the
     * Application as the system would.
     */
    private void systemLanguage(String language) {
        Configuration config = new Configuration(mApp.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        mApp.onConfigurationChanged(config);
    }

    @Test
    public void languageFollowsTheSystemUntilChosen() {
        // Nothing chosen: the system language if the app has it, else the default (Russian).
        systemLanguage("uk");
        assertEquals("uk", mSettings.getCurrentLocale().getLanguage());
        assertTrue(mSettings.getIsCurrentLanguageFromSystem());
        systemLanguage("de");
        assertEquals("ru", mSettings.getCurrentLocale().getLanguage());

        // A language saved as the system's holds only while the system keeps it.
        mSettings.setCurrentLocale(new Locale("en", "US"));
        systemLanguage("en");
        assertEquals("en", mSettings.getCurrentLocale().getLanguage());
        systemLanguage("uk");
        // The result is the default, not the new system language, even though uk is available.
        assertEquals("ru", mSettings.getCurrentLocale().getLanguage());

        // A language chosen in the menu holds whatever the system says.
        mSettings.setIsCurrentLanguageFromSystem(false);
        // Only the language of the saved en_US comes back.
        assertEquals("en", mSettings.getCurrentLocale().toString());
    }
}
