package ru.zenrenix.tmtaxicaller.map;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.osmdroid.views.MapView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.host.AppHost;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The app run from its start up to the new-order map of "Такси Альфа" in Tula, with the device on
 * проспект Ленина, and the steps of the address search opened from the map's card.
 */
class MapScreens {
    final AppHost host = new AppHost();

    /** Starts the app with those options of the service and waits for the address under the pin. */
    void openMap(Object... options) throws Exception {
        host.startServers(20000);
        // Options come in name/value pairs: names must be Strings, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < options.length; i += 2) {
            host.servers().taxi().setOption("alpha-key", (String) options[i], options[i + 1]);
        }
        // Set before launch; the pin's first address, проспект Ленина, 1, is looked up at this
        // point.
        host.setLocation(54.1925, 37.6145);
        host.launch();
        // The service chosen by the first test of the JVM stays chosen with its customization, while
        // the preferences start empty: the city chosen with it is put back.
        host.waitUntil("start", 20000, () -> host.top() instanceof NewOrderMapActivity || host.findText("Калуга") != null);
        // Калуга marks the city list: picking Тула there leads on to the service list.
        if (host.findText("Калуга") != null) {
            host.clickText("Тула");
            host.waitForText("Такси Альфа", 20000);
            host.clickText("Такси Альфа");
        } else {
            // Otherwise the map is already open and only the stored city has to be put back.
            new SettingsProvider(AppHost.context()).setSelectedCity("Тула");
        }
        host.waitFor(NewOrderMapActivity.class, 20000);
        host.waitForText("проспект Ленина, 1", 10000);
    }

    String text(int id) {
        // Throws NullPointerException or ClassCastException if the top activity holds no TextView
        // with this id.
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    MapView mapView() {
        // The MapView is taken to be the container's first child.
        return (MapView) ((ViewGroup) host.top().findViewById(R.id.mapContainer)).getChildAt(0);
    }

    /** Taps the map's card and types the text into the search. */
    SelectAddressActivity search(String text) {
        host.click(R.id.card_view);
        SelectAddressActivity activity = host.waitFor(SelectAddressActivity.class, 5000);
        ((TextView) activity.findViewById(R.id.addressEdit)).setText(text);
        // Runs the app for 3000 ms so the suggestions for the typed text can arrive.
        host.run(3000);
        return activity;
    }

    /** Taps the row of the suggestion list that shows the text. */
    void pick(String text) {
        host.waitForText(text, 5000);
        ListView list = (ListView) host.top().findViewById(R.id.suggestList);
        // Only rows the ListView has laid out are children, so a row out of view is never found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.suggestText)).getText().toString().equals(text)) {
                // Position and id are both i, which holds only while the list is not scrolled.
                list.performItemClick(list.getChildAt(i), i, i);
                host.run(2000);
                return;
            }
        }
        // The screen dump in the message shows which rows were there.
        throw new AssertionError("no row " + text + "\n" + host.screen());
    }
}
