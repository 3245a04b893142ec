// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.map.osm;

public class CustomSourcedOsmMapFragment extends OsmMapFragment {
    public CustomSourcedOsmMapFragment() {
    }

    public CustomSourcedOsmMapFragment(boolean flag) {
    }
}
