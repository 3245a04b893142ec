/*
 * Lists the application's languages with a single-choice row for each, in a list kept parallel to
 * mLocales. The current choice is checked when the screen opens. A tap stores the choice in
 * SettingsProvider and sends its language code to the server without waiting. It then recreates
 * the open screens and closes this one.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The application's languages, each named in itself, and "as the system" when the system language
 * is one of them. A choice is stored, sent to the server, and every open screen is recreated in it.
 */
public class SelectLanguageActivity extends TaxiCallerActivity {
    /**
     * Parallel to the list rows; null stands for the system language.
     */
    private List<Locale> mLocales = new ArrayList<Locale>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_select_language);

            final SettingsProvider settings = new SettingsProvider(this);
            List<String> names = new ArrayList<String>();
            // The system row is added only when enabled, and always as row 0. So mLocales.get(0)
            // is null exactly when that row exists.
            if (settings.isSystemLanguageEnabled()) {
                mLocales.add(null);
                names.add(getString(R.string.systemLanguage));
            }
            for (Locale locale : settings.getAvailableLocales()) {
                String name = locale.getDisplayLanguage(locale);
                mLocales.add(locale);
                // getDisplayLanguage(locale) names the language in itself, and its first letter is
                // upper-cased under that locale's rules, for example "русский" to "Русский".
                names.add(name.substring(0, 1).toUpperCase(locale) + name.substring(1));
            }

            ListView list = (ListView) findViewById(R.id.listView);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
            // When the language follows the system and the system row exists, row 0 is checked.
            // Otherwise the row of the stored locale is checked. mLocales.get(0) is read only when
            // the first test holds.
            list.setItemChecked(settings.getIsCurrentLanguageFromSystem() && mLocales.get(0) == null ? 0
                    : mLocales.indexOf(settings.getCurrentLocale()), true);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes mLocales directly, since rows and locales were added in
                    // pairs.
                    selectLanguage(settings, mLocales.get(position));
                }
            });
        }
    }

    private void selectLanguage(SettingsProvider settings, Locale locale) {
        // An empty language makes the current locale follow the system again.
        settings.setIsCurrentLanguageFromSystem(locale == null);
        settings.setCurrentLocale(locale == null ? new Locale("") : locale);

        // The code is read back from settings after the change. Both listener methods are empty,
        // so a server failure does not undo the change.
        WebPlatformApi.setLanguage(getApplicationContext(), settings.getCurrentLocale().getLanguage(),
                new WebPlatformApi.SimpleResultListener() {
                    @Override
                    public void onResult(int responseCode) {
                    }

                    @Override
                    public void onError() {
                    }
                });

        // The other screens are recreated in the new language before this one finishes.
        recreateAllActivities();
        finish();
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_select_language;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.title_activity_select_language;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }
}
