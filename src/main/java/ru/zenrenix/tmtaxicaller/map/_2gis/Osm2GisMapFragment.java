/*
 * A map that differs from OsmMapFragment only in its tiles, which come from an online server whose
 * address takes x, y and zoom as format arguments.
 */
package ru.zenrenix.tmtaxicaller.map._2gis;

import org.osmdroid.tileprovider.tilesource.ITileSource;

import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

/**
 * The map with 2GIS tiles.
 */
public class Osm2GisMapFragment extends OsmMapFragment {
    /**
     * No-argument constructor for the framework; it makes a point picker.
     */
    public Osm2GisMapFragment() {
    }

    public Osm2GisMapFragment(boolean isOrderMap) {
        super(isOrderMap);
    }

    @Override
    protected ITileSource getTileSource() {
        return createTileSource("2GIS", "http://tile0.maps.2gis.com/tiles?x=%1$d&y=%2$d&z=%3$d");
    }
}
