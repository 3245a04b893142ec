// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.map._2gis;

import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

public class Osm2GisMapFragment extends OsmMapFragment {
    public Osm2GisMapFragment() {
    }

    public Osm2GisMapFragment(boolean flag) {
    }
}
