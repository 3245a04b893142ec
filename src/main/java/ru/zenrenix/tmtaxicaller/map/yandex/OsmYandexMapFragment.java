/*
 * Changes only the tile source of OsmMapFragment; every other map behaviour is inherited
 * unchanged. The tile address is a format string with x, y and zoom.
 */
package ru.zenrenix.tmtaxicaller.map.yandex;

import org.osmdroid.tileprovider.tilesource.ITileSource;

import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

/**
 * The map with Yandex tiles.
 */
public class OsmYandexMapFragment extends OsmMapFragment {
    /**
     * No-argument constructor for the framework; it makes a point picker.
     */
    public OsmYandexMapFragment() {
    }

    public OsmYandexMapFragment(boolean isOrderMap) {
        super(isOrderMap);
    }

    @Override
    protected ITileSource getTileSource() {
        return createTileSource("Yandex", "http://vec01.maps.yandex.net/tiles?l=map&x=%1$d&y=%2$d&z=%3$d");
    }
}
