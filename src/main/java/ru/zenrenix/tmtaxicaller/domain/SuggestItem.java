/*
 * Defines the contract for an address suggestion, whatever source produced it. It also defines the
 * JSON key names used when items are written out and read back, and the string tags for the source
 * of an item.
 */
package ru.zenrenix.tmtaxicaller.domain;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

public interface SuggestItem {
    // поля для сериализации / десериализации
    public static final String DESCRIPTION_FIELD = "description";
    public static final String GEO_POINT_FIELD = "geo_point";
    public static final String CITY_FIELD = "city";
    public static final String STREET_FIELD = "street";
    public static final String HOUSE_FIELD = "house";
    public static final String POI_FIELD = "poi";
    public static final String IS_FROM_MAP_FIELD = "is_from_map";
    public static final String GEOCODER_TYPE_FIELD = "geocoder_type";
    public static final String SUGGEST_ITEM_TYPE_FIELD = "suggest_item_type";

    public static final String YANDEX_TYPE = "yandex";
    public static final String TM_TYPE = "tm";
    public static final String TWOGIS_TYPE = "2gis";
    public static final String LOCAL_DB_TYPE = "local_db";
    public static final String UNRECOGNIZED_TYPE = "unrecognized";

    public static final String SOURCE_TYPE_FIELD = "source_type_field";

    /**
     * Two kinds of suggestion item; fromInt turns a stored ordinal back into a constant.
     */
    enum SuggestItemType {
        GEO_INFO_TYPE,
        ADDRESS_ITEM_TYPE;

        /**
         * An index at or past the number of constants gives null: with two constants, 2 gives
         * null. A negative index is not checked, and values()[-1] throws
         * ArrayIndexOutOfBoundsException.
         */
        public static SuggestItemType fromInt(int index) {
            return index < SuggestItemType.values().length ? SuggestItemType.values()[index] : null;
        }
    }

    public JSONObject toJSON();
    public String getAddressWithCity(boolean needWithHouse);
    public String getDescription();
    public String getDetailText();
    public DbAndTMAddresses.AddressType getType();
    public String sourceType();
    public GeoUtils.CommonGeoPoint getGeoPoint();
    public String getCity();
    public boolean isFromMap();
    public GeoUtils.GeocoderType getGeocoderType();
    /**
     * setGeoPoint is the only setter in the contract, so implementations must let the point be set
     * after the item is created.
     */
    public void setGeoPoint(GeoUtils.CommonGeoPoint point);
}
