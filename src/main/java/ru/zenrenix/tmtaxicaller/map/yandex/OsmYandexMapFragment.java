// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.map.yandex;

import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

public class OsmYandexMapFragment extends OsmMapFragment {
    public OsmYandexMapFragment() {
    }

    public OsmYandexMapFragment(boolean flag) {
    }
}
