// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.map.osm;

import ru.zenrenix.tmtaxicaller.map.MapFragment;

public class OsmMapFragment extends MapFragment {
    public OsmMapFragment() {
    }

    public OsmMapFragment(boolean flag) {
    }
}
