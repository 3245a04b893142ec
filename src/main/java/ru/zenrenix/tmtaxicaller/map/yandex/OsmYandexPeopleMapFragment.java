/*
 * Keeps all of OsmMapFragment's behaviour and replaces only the tiles, which come from a server
 * address formatted with x, y and zoom as arguments 1, 2 and 3.
 */
package ru.zenrenix.tmtaxicaller.map.yandex;

import org.osmdroid.tileprovider.tilesource.ITileSource;

import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

/**
 * The map with the tiles of the Yandex People's map.
 */
public class OsmYandexPeopleMapFragment extends OsmMapFragment {
    /**
     * No-argument constructor for the framework; it makes a point picker, not an order map.
     */
    public OsmYandexPeopleMapFragment() {
    }

    public OsmYandexPeopleMapFragment(boolean isOrderMap) {
        super(isOrderMap);
    }

    @Override
    protected ITileSource getTileSource() {
        return createTileSource("YandexPeople", "http://01.pvec.maps.yandex.net/?l=pmap&x=%1$d&y=%2$d&z=%3$d");
    }
}
