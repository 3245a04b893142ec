package ru.zenrenix.tmtaxicaller.map.osm;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * The map with the tile server of the taxi service: custom_map_source is its base address, tiles
 * lie under it as zoom/x/y.png.
 */
public class CustomSourcedOsmMapFragment extends OsmMapFragment {
    /**
     * Used when Android recreates the fragment; it gives a point picker.
     */
    public CustomSourcedOsmMapFragment() {
    }

    public CustomSourcedOsmMapFragment(boolean isOrderMap) {
        super(isOrderMap);
    }

    @Override
    protected ITileSource getTileSource() {
        // Zoom levels 0 to 18 with 256-pixel tiles. The base address is used as a prefix, not as a
        // format string like createTileSource's.
        return new XYTileSource("Custom", ResourceProxy.string.unknown, 0, 18, TILE_SIZE, ".png",
                new String[]{Customization.getCustomMapSource()});
    }
}
