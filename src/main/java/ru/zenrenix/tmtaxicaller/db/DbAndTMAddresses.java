/*
 * Models address suggestions as one base class with three kinds: a street, a house that points to
 * its street and takes its city, source and geocoder from it, and a point of interest with an
 * optional description. The base class answers the SuggestItem questions from its fields. Each
 * kind supplies its own display string, type and JSON, and the shared static toJSON writes the
 * same field set for every kind, leaving unused address parts null.
 */
package ru.zenrenix.tmtaxicaller.db;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * Addresses of the local database and of the taxi server: streets, their houses and points of
 * interest, each a suggestion with its city and coordinates.
 */
public class DbAndTMAddresses {

    /**
     * The kind reported by getType, one value per concrete class.
     */
    public enum AddressType {
        Street,
        House,
        POI
    }

    public abstract static class AddressItem implements SuggestItem {
        private final String mName;
        private final String mCity;
        /**
         * Not final because setGeoPoint may replace the point after construction.
         */
        private GeoUtils.CommonGeoPoint mGeoPoint;
        private final boolean mIsFromMap;
        private final String mSourceType;
        private final GeoUtils.GeocoderType mGeocoderType;

        AddressItem(String name, String city, double latitude, double longitude, boolean isFromMap,
                    String sourceType, GeoUtils.GeocoderType geocoderType) {
            mName = name;
            mCity = city;
            mGeoPoint = new GeoUtils.CommonGeoPoint(latitude, longitude);
            mIsFromMap = isFromMap;
            mSourceType = sourceType;
            mGeocoderType = geocoderType;
        }

        /**
         * The street or point name; for a house, its number.
         */
        public String getName() {
            return mName;
        }

        /**
         * True when the typed text holds this address, ignoring case.
         */
        public boolean containedIn(String text) {
            // Compares against toString, so a house is matched by "street, number": the text
            // "Ленина, 12, подъезд 2" holds house 12 of Ленина. Lower-casing uses the default
            // locale, which the application sets to the chosen language.
            return text != null && text.toLowerCase(Locale.getDefault()).contains(toString().toLowerCase(Locale.getDefault()));
        }

        /**
         * Streets and points have no parent; House overrides this with its street.
         */
        public AddressItem getParent() {
            return null;
        }

        @Override
        public String toString() {
            return mName;
        }

        /**
         * The address followed by its city in brackets, e.g. "проспект Ленина, 12 (Тула)".
         */
        @Override
        public String getAddressWithCity(boolean needWithHouse) {
            // With needWithHouse false a house is shown by its street only: house 12 of Ленина in
            // Тула gives "Ленина (Тула)". Streets and points always show themselves.
            String address = needWithHouse || getParent() == null ? toString() : getParent().toString();
            // When StringUtils.isEmpty holds for the city, the brackets are left out.
            return StringUtils.isEmpty(mCity) ? address : address + " (" + mCity + ")";
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public String getDetailText() {
            return mCity;
        }

        @Override
        public String sourceType() {
            return mSourceType;
        }

        @Override
        public GeoUtils.CommonGeoPoint getGeoPoint() {
            return mGeoPoint;
        }

        @Override
        public String getCity() {
            return mCity;
        }

        @Override
        public boolean isFromMap() {
            return mIsFromMap;
        }

        @Override
        public GeoUtils.GeocoderType getGeocoderType() {
            return mGeocoderType;
        }

        @Override
        public void setGeoPoint(GeoUtils.CommonGeoPoint point) {
            mGeoPoint = point;
        }
    }

    public static class Street extends AddressItem {
        public Street(String name, String city, double latitude, double longitude, String sourceType,
                      GeoUtils.GeocoderType geocoderType) {
            // Streets are never marked as picked from the map.
            super(name, city, latitude, longitude, false, sourceType, geocoderType);
        }

        @Override
        public JSONObject toJSON() {
            return DbAndTMAddresses.toJSON(this, SuggestItemType.ADDRESS_ITEM_TYPE, getName(), null, null, null);
        }

        @Override
        public AddressType getType() {
            return AddressType.Street;
        }
    }

    public static class House extends AddressItem {
        private final Street mStreet;

        public House(Street street, String number, double latitude, double longitude) {
            // The city, source type and geocoder come from the street, so street must not be null.
            super(number, street.getCity(), latitude, longitude, false, street.sourceType(), street.getGeocoderType());
            mStreet = street;
        }

        /**
         * True when this address starts with the typed text, ignoring case: "Ленина, 1" holds
         * "Ленина, 12".
         */
        public boolean contains(String text) {
            // Unlike containedIn this trims the text and does no null check, so null text throws
            // NullPointerException.
            return StringUtils.startsWithIgnoreCase(toString(), text.trim());
        }

        @Override
        public AddressItem getParent() {
            return mStreet;
        }

        @Override
        public String toString() {
            // Street name, comma, number: house "12" of "Ленина" reads "Ленина, 12".
            return mStreet.getName() + ", " + getName();
        }

        @Override
        public JSONObject toJSON() {
            // A house stores its street name and its number; the point fields stay null.
            return DbAndTMAddresses.toJSON(this, SuggestItemType.ADDRESS_ITEM_TYPE, mStreet.getName(), getName(), null, null);
        }

        @Override
        public AddressType getType() {
            return AddressType.House;
        }
    }

    public static class POI extends AddressItem {
        private final String mDescription;

        public POI(String name, String description, double latitude, double longitude, boolean isFromMap,
                   String sourceType, GeoUtils.GeocoderType geocoderType) {
            // Leaves the city null, so getAddressWithCity shows no brackets and getDetailText
            // returns null when there is no description.
            this(name, description, null, latitude, longitude, isFromMap, sourceType, geocoderType);
        }

        public POI(String name, String description, String city, double latitude, double longitude, boolean isFromMap,
                   String sourceType, GeoUtils.GeocoderType geocoderType) {
            super(name, city, latitude, longitude, isFromMap, sourceType, geocoderType);
            mDescription = description;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getDetailText() {
            // The description if it has text, otherwise the city.
            return StringUtils.isEmpty(mDescription) ? getCity() : mDescription;
        }

        @Override
        public JSONObject toJSON() {
            return DbAndTMAddresses.toJSON(this, SuggestItemType.ADDRESS_ITEM_TYPE, null, null, getName(), mDescription);
        }

        @Override
        public AddressType getType() {
            return AddressType.POI;
        }
    }

    /**
     * The JSON form shared by every suggestion: its kind, the address parts given (null ones are
     * left out), point, source and geocoder.
     */
    public static JSONObject toJSON(SuggestItem item, SuggestItem.SuggestItemType type, String street, String house,
                                    String poi, String description) {
        JSONObject json = new JSONObject();
        try {
            // The kind is stored by ordinal, so reordering SuggestItemType changes what earlier
            // saved JSON means.
            json.put(SuggestItem.SUGGEST_ITEM_TYPE_FIELD, type.ordinal());
            json.put(SuggestItem.CITY_FIELD, item.getCity());
            json.put(SuggestItem.STREET_FIELD, street);
            json.put(SuggestItem.HOUSE_FIELD, house);
            json.put(SuggestItem.POI_FIELD, poi);
            json.put(SuggestItem.DESCRIPTION_FIELD, description);
            GeoUtils.CommonGeoPoint point = item.getGeoPoint();
            // A missing point is written as 0, 0.
            json.put(SuggestItem.GEO_POINT_FIELD, new JSONObject()
                    .put(ApiConst.LATITUDE_FIELD, point != null ? point.getLatitude() : 0)
                    .put(ApiConst.LONGITUDE_FIELD, point != null ? point.getLongitude() : 0));
            json.put(SuggestItem.IS_FROM_MAP_FIELD, item.isFromMap());
            // Only JSONException is caught, so a null geocoder type throws out of this method.
            json.put(SuggestItem.GEOCODER_TYPE_FIELD, item.getGeocoderType().name());
            json.put(SuggestItem.SOURCE_TYPE_FIELD, item.sourceType());
        } catch (JSONException e) {
            // JSONObject.put throws JSONException for NaN or infinite doubles; the fields written
            // so far are kept and the partial object is returned.
            e.printStackTrace();
        }
        return json;
    }
}
